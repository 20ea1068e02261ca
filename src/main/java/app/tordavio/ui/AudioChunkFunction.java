package app.tordavio.ui;

import android.util.Base64;

import app.tordavio.PlayerActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import okhttp3.WebSocket;

/**
 * Mode 0 appends samples to the playback history. Other modes send a chunk over the live session
 * socket.
 */
public final class AudioChunkFunction extends Lambda implements Function1 {

    public final int mode;
    public final PlayerActivity activity;
    public AudioChunkFunction(PlayerActivity playerActivity, int i) {
        super(1);
        this.mode = i;
        this.activity = playerActivity;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0:
                short[] sArr = (short[]) obj;
                Intrinsics.checkNotNullParameter(sArr, "samples");
                ResamplingAudioProcessor resamplingAudioProcessor = this.activity.audioProcessor;
                // All reads and writes of history and historyLength happen under this lock.
                synchronized (resamplingAudioProcessor.lock) {
                    int length = resamplingAudioProcessor.historyLength + sArr.length;
                    short[] sArr2 = resamplingAudioProcessor.history;
                    int length2 = sArr2.length;
                    // Growth doubles capacity, or fits the chunk if that is larger. Example:
                    // capacity 1000, length 900 and chunk 300 give a new capacity of 2000.
                    if (length > length2) {
                        int length3 = resamplingAudioProcessor.historyLength;
                        short[] sArrCopyOf = Arrays.copyOf(sArr2, Math.max(length2 * 2, length3 + sArr.length));
                        Intrinsics.checkNotNullExpressionValue(sArrCopyOf, "copyOf(...)");
                        resamplingAudioProcessor.history = sArrCopyOf;
                    }
                    System.arraycopy(sArr, 0, resamplingAudioProcessor.history, resamplingAudioProcessor.historyLength, sArr.length);
                    int length4 = resamplingAudioProcessor.historyLength + sArr.length;
                    resamplingAudioProcessor.historyLength = length4;
                    // Past the limit only the newest samples are kept
                    if (length4 > 288000) {
                        // Example: length 290000 gives i = 146000, so the newest 144000 samples
                        // move to the front. The array itself is not shrunk.
                        int i = length4 - 144000;
                        short[] sArr3 = resamplingAudioProcessor.history;
                        System.arraycopy(sArr3, i, sArr3, 0, length4 - i);

                        resamplingAudioProcessor.historyLength -= i;
                    }
                }

                return Unit.INSTANCE;
            default:
                short[] sArr4 = (short[]) obj;

                Intrinsics.checkNotNullParameter(sArr4, "chunk");
                GeminiLiveSession geminiLiveSession = this.activity.streamSession;
                // Chunks are dropped with no session, before setup completes, after close, or when
                // skipLicense is set.
                if (geminiLiveSession != null && geminiLiveSession.setupComplete && !geminiLiveSession.stopped && !geminiLiveSession.skipLicense) {
                    // Each 16-bit sample becomes 2 little-endian bytes. Base64 flag 2 (NO_WRAP)
                    // keeps line breaks out of the JSON.
                    ByteBuffer byteBufferOrder = ByteBuffer.allocate(sArr4.length * 2).order(ByteOrder.LITTLE_ENDIAN);
                    byteBufferOrder.asShortBuffer().put(sArr4);
                    JSONObject jSONObjectPut;
                    try {
                        // The MIME type declares 16000 Hz; samples are not resampled here.
                        jSONObjectPut = new JSONObject().put("realtimeInput", new JSONObject().put("audio", new JSONObject().put("data", Base64.encodeToString(byteBufferOrder.array(), 2)).put("mimeType", "audio/pcm;rate=16000")));
                    } catch (JSONException e) {
                        throw sneakyThrow(e);
                    }

                    // Without a socket, the built message is discarded.
                    WebSocket f_22 = geminiLiveSession.webSocket;
                    if (f_22 != null) {
                        String string = jSONObjectPut.toString();
                        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
                        f_22.send(string);
                    }
                }


                return Unit.INSTANCE;
        }
    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
