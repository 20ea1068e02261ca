package app.tordavio.ui;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * Opens a Gemini Live translation web socket, sends setup for one target language, and passes
 * decoded audio chunks to audioCallback.
 */
public final class GeminiLiveSession extends WebSocketListener {

    public final Function0 setupCallback;
    public final Function1 audioCallback;
    public final Function1 errorCallback;

    public boolean skipLicense;

    public volatile boolean stopped;

    public volatile boolean setupComplete;

    public volatile WebSocket webSocket;

    public GeminiLiveSession(Function0 setupCallback, Function1 audioCallback, Function1 errorCallback) {
        this.setupCallback = setupCallback;
        this.audioCallback = audioCallback;
        this.errorCallback = errorCallback;
    }

    public final void connect(String apiKey, String language, boolean skipLicense) {
        try {
            this.skipLicense = skipLicense;
            // Without skipLicense, an inactive license ends the attempt. The stopped flag makes
            // the "license" error fire only once.
            if (!skipLicense && !LicenseManager.instance.isActive()) {
                if (!this.stopped) {
                    this.stopped = true;
                    this.errorCallback.invoke("license");
                }
                return;
            }
            OkHttpClient client = GeminiLiveSession.httpClient;
            // The key travels as a query parameter in the URL.
            Request request = new Request.Builder().url("wss://generativelanguage.googleapis.com/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent?key=".concat(apiKey)).build();
            // webSocket is assigned only here, so disconnect before this point closes nothing.
            this.webSocket = client.newWebSocket(request, this);
            // Setup asks for audio-only responses in the given language with echoTargetLanguage
            // on. It is sent right after the upgrade is enqueued, before the handshake
            // finishes.
            JSONObject payload = new JSONObject().put("setup", new JSONObject().put("model", "models/gemini-3.5-live-translate-preview").put("generationConfig", new JSONObject().put("responseModalities", new JSONArray().put("AUDIO")).put("translationConfig", new JSONObject().put("targetLanguageCode", language).put("echoTargetLanguage", true))));
            WebSocket currentSocket = this.webSocket;
            if (currentSocket != null) {
                String setupMessage = payload.toString();
                currentSocket.send(setupMessage);
            }
        } catch (Throwable thrown) {
            // Checked exceptions such as JSONException propagate unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    public final void disconnect() {
        this.stopped = true;
        WebSocket wSConnection = this.webSocket;
        if (wSConnection != null) {
            // 1000 is the normal-closure status. stopped is set first.
            wSConnection.close(1000, null);
        }
    }

    public final void handleMessage(String text) throws JSONException {

        JSONObject message;
        try {
            // Text that is not JSON is ignored.
            message = new JSONObject(text);
        } catch (Exception e) {
            return;
        }

        // A setupComplete message is handled alone; any content alongside it is not read.
        if (message.has("setupComplete")) {
            this.setupComplete = true;
            this.setupCallback.invoke();
            return;
        }
        JSONObject serverContent = message.optJSONObject("serverContent");
        JSONObject modelTurnJson = serverContent != null ? serverContent.optJSONObject("modelTurn"): null;
        JSONArray parts = null;
        if(modelTurnJson != null){
            parts = modelTurnJson.optJSONArray("parts");
        }
        if (parts == null)
            return;

        // getJSONObject throws JSONException when a part is not an object.
        for (int index = 0; index< parts.length(); index++) {
            JSONObject jsonObject = parts.getJSONObject(index);
            JSONObject inlineData = jsonObject.optJSONObject("inlineData");
            String data = null;
            if (inlineData != null) {
               data = inlineData.optString("data");
            }
            // Parts without inlineData or with empty data are skipped.
            if (data != null && data.length() != 0) {
                byte[] audioBytes = Base64.decode(data, Base64.DEFAULT);
                // Decoded as 16-bit little-endian samples; an odd trailing byte is dropped.
                short[] samples = new short[audioBytes.length / 2];
                ByteBuffer wrapped = ByteBuffer.wrap(audioBytes);
                ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;
                wrapped.order(byteOrder).asShortBuffer().get(samples);
                this.audioCallback.invoke(samples);
            }
        }
    }

    // The Live API sends its JSON, setupComplete included, as text or binary frames; both go to
    // handleMessage. These run on OkHttp's reader thread.
    @Override
    public final void onMessage(WebSocket ws, String text) {
        try {
            handleMessage(text);
        } catch (JSONException e) {
        }
    }

    @Override
    public final void onMessage(WebSocket ws, ByteString bytes) {
        try {
            handleMessage(bytes.utf8());
        } catch (JSONException e) {
        }
    }

    // A bad key or used-up quota usually arrives as a close frame whose reason names it.
    @Override
    public final void onClosing(WebSocket ws, int code, String reason) {
        ws.close(1000, null);
        fail(classifyError(reason, code));
    }

    // A refused handshake carries its HTTP code; a network failure has no response.
    @Override
    public final void onFailure(WebSocket ws, Throwable t, Response response) {
        fail(classifyError(String.valueOf(t.getMessage()), response != null ? response.code() : 0));
    }

    // The stopped flag makes the error fire once, and never after disconnect.
    private void fail(String why) {
        if (!this.stopped) {
            this.stopped = true;
            this.errorCallback.invoke(why);
        }
    }

    public static final OkHttpClient httpClient;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        // The shared client gets a 20-second "interval" setting, and each connect derives its
        // socket client from it.
        builder.pingInterval(20L, unit);
        httpClient = builder.build();
    }

    public static String classifyError(String msg, int code) {
        // Locale.ROOT keeps lowercasing independent of the device locale.
        String lower = msg.toLowerCase(Locale.ROOT);
        // Quota takes precedence: code 429, or a match for "quota" or "resource_exhausted",
        // returns it even for 400-403. After that, those codes or a match for "api key" or
        // "permission" give invalid_key; anything else is connection.
        if (code != 429 && !lower.contains("quota") && !lower.contains("resource_exhausted")) {
            return (code == 400 || code == 401 || code == 403 || lower.contains("api key") || lower.contains("permission")) ? "invalid_key" : "connection";
        }
        return "quota";
    }

    // Rethrows checked exceptions such as JSONException without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
