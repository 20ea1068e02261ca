/*
 * Renders a metadata track. Each render call pulls one sample through readSource, decodes it with
 * the decoder built in onStreamChanged, flattens wrapped entries with decodeMetadata, and holds
 * the result in pendingMetadata until playback reaches its time. Times inside the renderer are
 * relative to streamStartUs, which onStreamChanged sets from the stream offset, so toRendererTime
 * needs onStreamChanged to have run first. Due metadata reaches the MetadataOutput directly, or
 * through the handler when a looper was given, in which case it arrives in handleMessage on that
 * looper's thread. At most one decoded item is pending at a time.
 */
package app.tordavio.metadata;

import androidx.media3.exoplayer.RendererCapabilities;

import androidx.media3.exoplayer.FormatHolder;

import androidx.media3.common.C;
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

public final class MetadataRenderer extends BaseRenderer implements Handler.Callback {
    /**
     * Built from the first format in onStreamChanged and cleared by onDisabled; render decodes
     * every sample with it.
     */
    public MetadataDecoder decoder;
    /**
     * Set when the source yields an end-of-stream buffer, and from then on render reads no more
     * samples.
     */
    public boolean inputEnded;
    /**
     * Becomes true only once input has ended and nothing is pending; isEnded reports it.
     */
    public boolean outputEnded;
    /**
     * Subsample offset taken from the latest format read and written into each buffer before
     * decoding.
     */
    public long streamOffsetUs;
    /**
     * One decoded item, already in renderer time, waiting for playback to reach it; render reads
     * no new sample while it is set.
     */
    public Metadata pendingMetadata;
    public final MetadataOutput output;
    public final Handler handler;
    public final MetadataDecoderFactory decoderFactory;
    public final MetadataInputBuffer inputBuffer;
    public long streamStartUs;

    public MetadataRenderer(MetadataOutput output, Looper looper) {
        super(C.TRACK_TYPE_METADATA);
        this.output = output;
        // With a null looper there is no handler, so render calls emitMetadata synchronously.
        this.handler = looper == null ? null : new Handler(looper, this);
        this.decoderFactory = MetadataDecoderFactory.DEFAULT;
        this.inputBuffer = new MetadataInputBuffer();
        // This marks the stream start as unset; onDisabled restores it; toRendererTime rejects
        // it for either argument.
        this.streamStartUs = C.TIME_UNSET;
    }

    @Override
    public final int supportsFormat(Format format) {
        if (decoderFactory.supportsFormat(format)) {
            // A supported type counts as handled only without encryption, so a supported format
            // with any crypto type other than none yields FORMAT_UNSUPPORTED_DRM.
            return RendererCapabilities.create(format.cryptoType == C.CRYPTO_TYPE_NONE ? C.FORMAT_HANDLED : C.FORMAT_UNSUPPORTED_DRM, 0, 0, 0);
        }
        return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE, 0, 0, 0);
    }

    // Entries that wrap metadata in another supported format are decoded and flattened into out.
    public final void decodeMetadata(Metadata metadata, ArrayList<Metadata.Entry> out) {
        for (int i = 0; i < metadata.length(); ++i) {
            Format fmt = metadata.get(i).getWrappedMetadataFormat();
            // The recursion unwraps nesting to any depth; the wrapping entry itself is not kept,
            // and a payload that decodes to null contributes nothing.
            if (fmt != null && decoderFactory.supportsFormat(fmt)) {
                MetadataDecoder dec = decoderFactory.createDecoder(fmt);
                byte[] raw = metadata.get(i).getWrappedMetadataBytes();
                // This overwrites the shared input buffer, which render calls only after its own
                // decode from that buffer has returned.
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
                // Entries with no wrapped format, or one the factory cannot decode, are copied
                // through as they are.
                out.add(metadata.get(i));
            }
        }
    }

    public final long toRendererTime(long positionUs) {
        // Both checks throw IllegalStateException. With streamStartUs at 2,000,000, a position of
        // 2,500,000 maps to 500,000.
        Assertions.checkState(positionUs != C.TIME_UNSET);
        Assertions.checkState(streamStartUs != C.TIME_UNSET);
        return positionUs - streamStartUs;
    }

    public final void emitMetadata(Metadata metadata) {
        output.onMetadata(metadata);
    }

    @Override
    public final boolean handleMessage(Message message) {
        // render only ever sends what 0.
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
        // Stream start returns to unset, so toRendererTime fails until onStreamChanged runs again.
        pendingMetadata = null;
        decoder = null;
        streamStartUs = C.TIME_UNSET;
    }

    @Override
    public final void onPositionReset(long positionUs, boolean joining) {
        pendingMetadata = null;
        inputEnded = false;
        outputEnded = false;
    }

    @Override
    public final void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs, MediaSource.MediaPeriodId mediaPeriodId) {
        // Only the first format is used to choose the decoder.
        Format fmt = formats[0];
        decoder = decoderFactory.createDecoder(fmt);
        Metadata m = pendingMetadata;
        // A pending item is rebased from the old stream start to the new offset so that its
        // absolute time stays the same. An old start of 1,000,000, a time of 500,000 and a new
        // offset of 3,000,000 give -1,500,000.
        if (m != null) {
            long adj = streamStartUs;
            long orig = m.presentationTimeUs;
            long adjTs = adj + orig - offsetUs;
            pendingMetadata = orig != adjTs ? m.copyWithPresentationTimeUs(adjTs) : m;
        }
        streamStartUs = offsetUs;
    }

    @Override
    public final void render(long positionUs, long elapsedRealtimeUs) {
        boolean dispatching;
        // Loops until a pass dispatches nothing, so several samples that are already due are read
        // and delivered in a single render call.
        do {
            dispatching = false;
            // A new sample is read only while nothing is pending, which keeps pendingMetadata to a
            // single item.
            if (!inputEnded && pendingMetadata == null) {
                MetadataInputBuffer buf = inputBuffer;
                buf.clear();
                FormatHolder fh = getFormatHolder();
                fh.clear();
                int result = readSource(fh, buf, 0);
                if (result == C.RESULT_BUFFER_READ) {
                    if (buf.isEndOfStream()) {
                        inputEnded = true;
                    } else if (buf.timeUs >= getLastResetPositionUs()) {
                        buf.subsampleOffsetUs = streamOffsetUs;
                        buf.flip();
                        MetadataDecoder dec = decoder;
                        Metadata decoded = dec.decode(buf);
                        if (decoded != null) {
                            ArrayList<Metadata.Entry> entries = new ArrayList<>(decoded.length());
                            decodeMetadata(decoded, entries);
                            // An empty result, such as when every wrapped payload decoded to null,
                            // leaves nothing pending.
                            if (!entries.isEmpty()) {
                                pendingMetadata = new Metadata(toRendererTime(buf.timeUs), entries);
                            }
                        }
                    }
                } else if (result == C.RESULT_FORMAT_READ) {
                    Format fmt = fh.format;
                    streamOffsetUs = fmt.subsampleOffsetUs;
                }
            }
            Metadata m = pendingMetadata;
            // An item is due when its renderer time is at or before the current position converted
            // the same way.
            if (m != null && m.presentationTimeUs <= toRendererTime(positionUs)) {
                if (handler != null) {
                    handler.obtainMessage(0, m).sendToTarget();
                } else {
                    emitMetadata(m);
                }
                pendingMetadata = null;
                dispatching = true;
            }
            // The end of output waits until the last pending item has been dispatched.
            if (inputEnded && pendingMetadata == null) {
                outputEnded = true;
            }
        } while (dispatching);
    }
}
