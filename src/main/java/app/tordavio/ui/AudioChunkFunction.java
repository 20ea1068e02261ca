/*
 * Takes 16-bit PCM sample arrays for a player activity and handles them in one of two ways, chosen
 * by the mode fixed at construction. Mode 0 appends the samples to the audio processor's history
 * while holding its lock. It grows the array when needed and keeps only the newest samples once a
 * length limit is passed. Any other mode packs the chunk as little-endian bytes and base64 text in
 * a JSON realtimeInput audio message labelled 16 kHz PCM. It sends that message over the live
 * session's WebSocket only when the session is ready. Both modes return Unit.
 */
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

public final class AudioChunkFunction extends Lambda implements Function1 {

    /**
     * A value of 0 buffers samples into the history; every other value streams them to the live
     * session.
     */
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
                short[] samples = (short[]) obj;
                Intrinsics.checkNotNullParameter(samples, "samples");
                ResamplingAudioProcessor resamplingAudioProcessor = this.activity.audioProcessor;
                // The lock is held across the growth, the copy and the trim, so no other holder of
                // the same lock sees history and historyLength out of step.
                synchronized (resamplingAudioProcessor.lock) {
                    int needed = resamplingAudioProcessor.historyLength + samples.length;
                    short[] oldHistory = resamplingAudioProcessor.history;
                    int capacity = oldHistory.length;
                    if (needed > capacity) {
                        // The capacity at least doubles, so repeated appends copy rarely. Example:
                        // capacity 1000 with 900 samples held and 300 arriving needs 1200, so the
                        // array grows to 2000.
                        short[] grown = Arrays.copyOf(oldHistory, Math.max(capacity * 2, resamplingAudioProcessor.historyLength + samples.length));
                        Intrinsics.checkNotNullExpressionValue(grown, "copyOf(...)");
                        resamplingAudioProcessor.history = grown;
                    }
                    // New samples go straight after the valid ones; slots past historyLength are
                    // unused.
                    System.arraycopy(samples, 0, resamplingAudioProcessor.history, resamplingAudioProcessor.historyLength, samples.length);
                    int newLength = resamplingAudioProcessor.historyLength + samples.length;
                    resamplingAudioProcessor.historyLength = newLength;
                    // Past the limit only the newest samples are kept
                    if (newLength > 288000) {
                        // Example: length 290000 gives excess 146000, so the newest 144000 samples
                        // move to the front. The array itself is not shrunk.
                        int excess = newLength - 144000;
                        short[] history = resamplingAudioProcessor.history;
                        // The source and destination overlap in the same array, which
                        // System.arraycopy allows because it behaves as if it copied through a
                        // temporary array.
                        System.arraycopy(history, excess, history, 0, newLength - excess);

                        // After the trim, historyLength is exactly 144000.
                        resamplingAudioProcessor.historyLength -= excess;
                    }
                }

                return Unit.INSTANCE;
            default:
                short[] chunk = (short[]) obj;

                Intrinsics.checkNotNullParameter(chunk, "chunk");
                GeminiLiveSession geminiLiveSession = this.activity.streamSession;
                // The chunk is dropped silently unless a session exists, its setup is complete, it
                // is not stopped and skipLicense is false.
                if (geminiLiveSession != null && geminiLiveSession.setupComplete && !geminiLiveSession.stopped && !geminiLiveSession.skipLicense) {
                    // Each 16-bit sample becomes 2 little-endian bytes. Base64 NO_WRAP
                    // keeps line breaks out of the JSON.
                    ByteBuffer bytes = ByteBuffer.allocate(chunk.length * 2).order(ByteOrder.LITTLE_ENDIAN);
                    // The short view shares its bytes with the buffer and inherits its
                    // little-endian order, so bytes.array() holds the encoded samples.
                    bytes.asShortBuffer().put(chunk);
                    JSONObject message;
                    try {
                        message = new JSONObject().put("realtimeInput", new JSONObject().put("audio", new JSONObject().put("data", Base64.encodeToString(bytes.array(), Base64.NO_WRAP)).put("mimeType", "audio/pcm;rate=16000")));
                    } catch (JSONException e) {
                        // JSONException is checked, so it is rethrown unwrapped through
                        // sneakyThrow; that call never returns normally.
                        throw sneakyThrow(e);
                    }

                    WebSocket socket = geminiLiveSession.webSocket;
                    // With no socket the message is built but not sent.
                    if (socket != null) {
                        String text = message.toString();
                        Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
                        socket.send(text);
                    }
                }


                return Unit.INSTANCE;
        }
    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception propagates unchanged
        // without the caller declaring it.
        throw (T) thrown;
    }
}
