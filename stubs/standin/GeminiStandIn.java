/*
 * Stand-in for Gemini Live (wss://generativelanguage.googleapis.com/ws/...BidiGenerateContent?key=...). Not the real
 * service: it refuses keys it was not given (a close frame with the reason text), answers "setup" with "setupComplete"
 * and each "realtimeInput" audio chunk (PCM16LE at 16 kHz) with the same samples resampled to 24 kHz in
 * serverContent.modelTurn. down = true drops connections, as an unreachable service would.
 */
package standin;

import android.util.Base64;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.ByteString;
import org.json.JSONArray;
import org.json.JSONObject;

public final class GeminiStandIn {
    public final Set<String> keys = new CopyOnWriteArraySet<>();
    public volatile boolean down;
    public volatile int connections;

    MockResponse dispatch(RecordedRequest request) {
        connections++;
        if (down) return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START);
        final boolean accepted = keys.contains(String.valueOf(request.getRequestUrl().queryParameter("key")));
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onMessage(WebSocket webSocket, String text) {
                try {
                    JSONObject message = new JSONObject(text);
                    if (!accepted) {
                        webSocket.close(1007, "API key not valid. Please pass a valid API key.");
                    } else if (message.has("setup")) {
                        webSocket.send(ByteString.encodeUtf8("{\"setupComplete\":{}}"));
                    } else if (message.has("realtimeInput")) {
                        // A realtimeInput without an audio field, such as text or video, throws
                        // here, so this stub closes the socket with 1011, unlike Gemini Live,
                        // which accepts those inputs; the stub also never sends turnComplete, and
                        // it ignores clientContent messages because they match no branch.
                        byte[] pcm = Base64.decode(message.getJSONObject("realtimeInput").getJSONObject("audio").getString("data"), Base64.DEFAULT);
                        JSONObject inline = new JSONObject().put("mimeType", "audio/pcm;rate=24000")
                            .put("data", Base64.encodeToString(resample(pcm, 16000, 24000), Base64.NO_WRAP));
                        JSONObject turn = new JSONObject().put("parts", new JSONArray().put(new JSONObject().put("inlineData", inline)));
                        webSocket.send(ByteString.encodeUtf8(new JSONObject().put("serverContent", new JSONObject().put("modelTurn", turn)).toString()));
                    }
                } catch (Exception e) {
                    webSocket.close(1011, String.valueOf(e));
                }
            }

            @Override public void onMessage(WebSocket webSocket, ByteString bytes) { onMessage(webSocket, bytes.utf8()); }

            @Override public void onOpen(WebSocket webSocket, Response response) { }
        });
    }

    /** Linear interpolation of PCM16LE mono from one rate to another. */
    static byte[] resample(byte[] pcm, int from, int to) {
        ByteBuffer in = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        int n = pcm.length / 2, m = (int) ((long) n * to / from);
        ByteBuffer out = ByteBuffer.allocate(m * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < m; i++) {
            double pos = (double) i * from / to;
            int a = (int) pos, b = Math.min(a + 1, n - 1);
            double f = pos - a;
            out.putShort((short) Math.round(in.getShort(a * 2) * (1 - f) + in.getShort(b * 2) * f));
        }
        return out.array();
    }
}
