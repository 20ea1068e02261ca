package app.tordavio.metadata;

import androidx.media3.exoplayer.RendererCapabilities;

import androidx.media3.exoplayer.FormatHolder;

import androidx.media3.common.Format;
import androidx.media3.common.Metadata;
import androidx.media3.common.util.Assertions;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.metadata.MetadataDecoderFactory;

import androidx.media3.exoplayer.metadata.MetadataOutput;

import androidx.media3.exoplayer.source.MediaSource;

import androidx.media3.extractor.metadata.MetadataDecoder;
import androidx.media3.extractor.metadata.MetadataInputBuffer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

/**
 * Decodes metadata samples and holds at most one pending batch. The batch is delivered once the
 * playback position reaches its time: through the handler when a looper was given, otherwise
 * directly on the calling thread.
 */
public final class MetadataRenderer extends BaseRenderer implements Handler.Callback {
    public MetadataDecoder decoder;
    public boolean inputEnded;
    public boolean outputEnded;
    public long streamOffsetUs;
    public Metadata pendingMetadata;
    public final MetadataOutput renderers;
    public final Handler handler;
    public final MetadataDecoderFactory decoderFactory;
    public final MetadataInputBuffer inputBuffer;
    public long streamStartUs;

    public MetadataRenderer(MetadataOutput host, Looper looper) {
        super(5);
        this.renderers = host;
        // With a null looper there is no handler, so x calls emitMetadata synchronously.
        this.handler = looper == null ? null : new Handler(looper, this);
        this.decoderFactory = MetadataDecoderFactory.DEFAULT;
        this.inputBuffer = new MetadataInputBuffer();
        // This value marks the stream start as unset; n() restores it, and toRendererTime rejects
        // it for either argument.
        this.streamStartUs = -9223372036854775807L;
    }

    @Override
    public final int supportsFormat(Format format) {
        if (decoderFactory.supportsFormat(format)) {
            return RendererCapabilities.create(format.cryptoType == 0 ? 4 : 2, 0, 0, 0);
        }
        return RendererCapabilities.create(0, 0, 0, 0);
    }

    // Entries that wrap metadata in another supported format are decoded and flattened into out.
    public final void decodeMetadata(Metadata metadata, ArrayList<Metadata.Entry> out) {
        // An entry whose wrapped format the factory accepts is decoded again and its entries are
        // flattened recursively. If that decode returns null, the entry is dropped entirely.
        for (int i = 0; i < metadata.length(); ++i) {
            Format fmt = metadata.get(i).getWrappedMetadataFormat();
            if (fmt != null && decoderFactory.supportsFormat(fmt)) {
                MetadataDecoder dec = decoderFactory.createDecoder(fmt);
                byte[] raw = metadata.get(i).getWrappedMetadataBytes();
                MetadataInputBuffer buf = inputBuffer;
                buf.clear();
                buf.ensureSpaceForWrite(raw.length);
                buf.data.put(raw);
                buf.flip();
                Metadata decoded = dec.decode(buf);
                if (decoded != null) {
                    decodeMetadata(decoded, out);
                }
            } else {
                out.add(metadata.get(i));
            }
        }
    }

    public final long toRendererTime(long positionUs) {
        Assertions.checkState(positionUs != -9223372036854775807L);
        Assertions.checkState(streamStartUs != -9223372036854775807L);
        // Times are relative to the stream start. For example, a start of 1_000_000 and a position
        // of 1_500_000 give 500_000.
        return positionUs - streamStartUs;
    }

    public final void emitMetadata(Metadata metadata) {
        renderers.onMetadata(metadata);
    }

    @Override
    public final boolean handleMessage(Message message) {
        // x only ever sends what 0.
        if (message.what != 0) {
            throw new IllegalStateException();
        }
        emitMetadata((Metadata) message.obj);
        return true;
    }

    @Override
    public final String getName() {
        return "MetadataRenderer";
    }

    @Override
    public final boolean isEnded() {
        return outputEnded;
    }

    @Override
    public final boolean isReady() {
        return true;
    }

    @Override
    public final void onDisabled() {
        // Stream start returns to unset, so toRendererTime cannot be used until v runs again.
        pendingMetadata = null;
        decoder = null;
        streamStartUs = -9223372036854775807L;
    }

    @Override
    public final void onPositionReset(long positionUs, boolean joining) {
        // A position change drops the pending batch and clears both end flags. The decoder and the
        // stream start are kept.
        pendingMetadata = null;
        inputEnded = false;
        outputEnded = false;
    }

    @Override
    public final void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs, MediaSource.MediaPeriodId mediaPeriodId) {
        Format fmt = formats[0];
        decoder = decoderFactory.createDecoder(fmt);
        Metadata m = pendingMetadata;
        if (m != null) {
            long adj = streamStartUs;
            long orig = m.presentationTimeUs;
            // The pending time was relative to the old start; this rebases it onto the new offset.
            // Start 1_000, pending 300 and offset 5_000 give -3_700. The same object is kept if
            // the value does not change.
            long adjTs = adj + orig - offsetUs;
            pendingMetadata = orig != adjTs ? m.copyWithPresentationTimeUs(adjTs) : m;
        }
        // This must come after the rebase, because the rebase reads the old start.
        streamStartUs = offsetUs;
    }

    @Override
    public final void render(long positionUs, long elapsedRealtimeUs) {
        boolean dispatching;
        // The loop repeats after every dispatch, so several batches due at the same position all
        // go out in one call.
        do {
            dispatching = false;
            // A new sample is read only when nothing is pending.
            if (!inputEnded && pendingMetadata == null) {
                MetadataInputBuffer buf = inputBuffer;
                buf.clear();
                FormatHolder fh = getFormatHolder();
                fh.clear();
                int result = readSource(fh, buf, 0);
                // -4: a buffer was read, -5: a format was read
                if (result == -4) {
                    if (buf.isEndOfStream()) {
                        inputEnded = true;
                    } else if (buf.timeUs >= getLastResetPositionUs()) {
                        // The buffer is stamped with the offset taken from the last format read.
                        buf.subsampleOffsetUs = streamOffsetUs;
                        buf.flip();
                        MetadataDecoder dec = decoder;
                        Metadata decoded = dec.decode(buf);
                        if (decoded != null) {
                            ArrayList<Metadata.Entry> entries = new ArrayList<>(decoded.length());
                            decodeMetadata(decoded, entries);
                            // If nested decoding dropped every entry, nothing is queued.
                            if (!entries.isEmpty()) {
                                pendingMetadata = new Metadata(toRendererTime(buf.timeUs), entries);
                            }
                        }
                    }
                } else if (result == -5) {
                    Format fmt = (Format) fh.format;
                    streamOffsetUs = fmt.subsampleOffsetUs;
                }
            }
            Metadata m = pendingMetadata;
            if (m != null && m.presentationTimeUs <= toRendererTime(positionUs)) {
                if (handler != null) {
                    handler.obtainMessage(0, m).sendToTarget();
                } else {
                    emitMetadata(m);
                }
                pendingMetadata = null;
                dispatching = true;
            }
            // Output ends only after input has ended and the last pending batch has been
            // delivered.
            if (inputEnded && pendingMetadata == null) {
                outputEnded = true;
            }
        } while (dispatching);
    }
}
