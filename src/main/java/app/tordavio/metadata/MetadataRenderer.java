package app.tordavio.metadata;

import C1.c;

import H0.i_2;

import P.I_2;
import P.J_2;
import P.K_2;
import P.L_2;
import P.s_2;

import P1.d_2;

import S.o_2;

import W.C_2;
import W.f_2;
import W.z_2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

/**
 * Decodes metadata samples and holds at most one pending batch. The batch is delivered once the
 * playback position reaches its time: through the handler when a looper was given, otherwise
 * directly on the calling thread.
 */
public final class MetadataRenderer extends f_2 implements Handler.Callback {
    public d_2 decoder;
    public boolean inputEnded;
    public boolean outputEnded;
    public long streamOffsetUs;
    public L_2 pendingMetadata;
    public final z_2 renderers;
    public final Handler handler;
    public final e0.a_2 decoderFactory;
    public final v0.a_2 inputBuffer;
    public long streamStartUs;

    public MetadataRenderer(z_2 host, Looper looper) {
        super(5);
        this.renderers = host;
        // With a null looper there is no handler, so x calls emitMetadata synchronously.
        this.handler = looper == null ? null : new Handler(looper, this);
        this.decoderFactory = e0.a_2.a;
        this.inputBuffer = new v0.a_2(1);
        // This value marks the stream start as unset; n() restores it, and toRendererTime rejects
        // it for either argument.
        this.streamStartUs = -9223372036854775807L;
    }

    @Override
    public final int B(s_2 format) {
        if (decoderFactory.b(format)) {
            return c.c(format.I == 0 ? 4 : 2, 0, 0, 0);
        }
        return c.c(0, 0, 0, 0);
    }

    // Entries that wrap metadata in another supported format are decoded and flattened into out.
    public final void decodeMetadata(L_2 metadata, ArrayList<K_2> out) {
        // An entry whose wrapped format the factory accepts is decoded again and its entries are
        // flattened recursively. If that decode returns null, the entry is dropped entirely.
        for (int i = 0; i < metadata.a.length; ++i) {
            s_2 fmt = metadata.a[i].c();
            if (fmt != null && decoderFactory.b(fmt)) {
                d_2 dec = decoderFactory.a(fmt);
                byte[] raw = metadata.a[i].b();
                v0.a_2 buf = inputBuffer;
                buf.e();
                buf.g(raw.length);
                buf.h.put(raw);
                buf.i();
                L_2 decoded = dec.A(buf);
                if (decoded != null) {
                    decodeMetadata(decoded, out);
                }
            } else {
                out.add(metadata.a[i]);
            }
        }
    }

    public final long toRendererTime(long positionUs) {
        S.a_2.k(positionUs != -9223372036854775807L);
        S.a_2.k(streamStartUs != -9223372036854775807L);
        // Times are relative to the stream start. For example, a start of 1_000_000 and a position
        // of 1_500_000 give 500_000.
        return positionUs - streamStartUs;
    }

    public final void emitMetadata(L_2 metadata) {
        z_2 cb = renderers;
        C_2 player = cb.a;
        I_2 mb = player.f0.a();
        for (K_2 e : metadata.a) {
            e.a(mb);
        }
        player.f0 = new J_2(mb);
        J_2 merged = player.j();
        // Event 14 is queued only when the merged value differs from the stored one. Event 28 is
        // queued for every batch.
        boolean unchanged = merged.equals(player.N);
        o_2 ls = player.l;
        if (!unchanged) {
            player.N = merged;
            ls.c(14, new F.d_2(9, cb));
        }
        ls.c(28, new F.d_2(10, metadata));
        ls.b();
    }

    @Override
    public final boolean handleMessage(Message message) {
        // x only ever sends what 0.
        if (message.what != 0) {
            throw new IllegalStateException();
        }
        emitMetadata((L_2) message.obj);
        return true;
    }

    @Override
    public final String j() {
        return "MetadataRenderer";
    }

    @Override
    public final boolean l() {
        return outputEnded;
    }

    @Override
    public final boolean m() {
        return true;
    }

    @Override
    public final void n() {
        // Stream start returns to unset, so toRendererTime cannot be used until v runs again.
        pendingMetadata = null;
        decoder = null;
        streamStartUs = -9223372036854775807L;
    }

    @Override
    public final void q(long positionUs, boolean joining) {
        // A position change drops the pending batch and clears both end flags. The decoder and the
        // stream start are kept.
        pendingMetadata = null;
        inputEnded = false;
        outputEnded = false;
    }

    @Override
    public final void v(s_2[] formats, long startPositionUs, long offsetUs) {
        s_2 fmt = formats[0];
        decoder = decoderFactory.a(fmt);
        L_2 m = pendingMetadata;
        if (m != null) {
            long adj = streamStartUs;
            long orig = m.b;
            // The pending time was relative to the old start; this rebases it onto the new offset.
            // Start 1_000, pending 300 and offset 5_000 give -3_700. The same object is kept if
            // the value does not change.
            long adjTs = adj + orig - offsetUs;
            pendingMetadata = orig != adjTs ? new L_2(adjTs, m.a) : m;
        }
        // This must come after the rebase, because the rebase reads the old start.
        streamStartUs = offsetUs;
    }

    @Override
    public final void x(long positionUs, long elapsedRealtimeUs) {
        boolean dispatching;
        // The loop repeats after every dispatch, so several batches due at the same position all
        // go out in one call.
        do {
            dispatching = false;
            // A new sample is read only when nothing is pending.
            if (!inputEnded && pendingMetadata == null) {
                v0.a_2 buf = inputBuffer;
                buf.e();
                i_2 fh = d;
                fh.D();
                int result = w(fh, buf, 0);
                // -4: a buffer was read, -5: a format was read
                if (result == -4) {
                    if (buf.c(4)) {
                        inputEnded = true;
                    } else if (buf.o >= t) {
                        // The buffer is stamped with the offset taken from the last format read.
                        buf.s = streamOffsetUs;
                        buf.i();
                        d_2 dec = decoder;
                        L_2 decoded = dec.A(buf);
                        if (decoded != null) {
                            ArrayList<K_2> entries = new ArrayList<>(decoded.a.length);
                            decodeMetadata(decoded, entries);
                            // If nested decoding dropped every entry, nothing is queued.
                            if (!entries.isEmpty()) {
                                pendingMetadata = new L_2(toRendererTime(buf.o), entries.toArray(new K_2[0]));
                            }
                        }
                    }
                } else if (result == -5) {
                    s_2 fmt = (s_2) fh.b;
                    streamOffsetUs = fmt.q;
                }
            }
            L_2 m = pendingMetadata;
            if (m != null && m.b <= toRendererTime(positionUs)) {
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
