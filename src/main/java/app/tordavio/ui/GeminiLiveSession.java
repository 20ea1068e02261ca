package app.tordavio.ui;

import android.util.Base64;

import java.net.ProtocolException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import H1.Dispatcher;
import H1.Headers;
import H1.OkHttpClient;
import H1.Protocol;
import H1.Request;
import K1.TaskRunner;
import L1.AsyncCall;
import L1.RealCall;
import P1.Platform;
import U1.RealWebSocket;

/**
 * Opens a Gemini Live translation web socket, sends setup for one target language, and passes
 * decoded audio chunks to audioCallback.
 */
public final class GeminiLiveSession extends P1.d_2 {

    public final B1.a_2 setupCallback;
    public final B1.l_2 audioCallback;
    public final B1.l_2 errorCallback;

    public boolean skipLicense;

    public volatile boolean stopped;

    public volatile boolean setupComplete;

    public RealWebSocket webSocket;

    public GeminiLiveSession(B1.a_2 setupCallback, B1.l_2 audioCallback, B1.l_2 errorCallback) {
        super(0);
        this.setupCallback = setupCallback;
        this.audioCallback = audioCallback;
        this.errorCallback = errorCallback;
    }

    public final void connect(String apiKey, String language, boolean skipLicense) {
        try {
            this.skipLicense = skipLicense;
            // Without skipLicense, an inactive license ends the attempt. The stopped flag makes
            // the "license" error fire only once.
            if (!skipLicense && !LicenseManager.INSTANCE.isActive()) {
                if (!this.stopped) {
                    this.stopped = true;
                    this.errorCallback.c("license");
                }
                return;
            }
            OkHttpClient client = GeminiLiveSession.sessionConfig;
            H1.v_2 requestBuilder = new H1.v_2();
            // The key travels as a query parameter in the URL.
            requestBuilder.d("wss://generativelanguage.googleapis.com/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent?key=".concat(apiKey));
            Request build = requestBuilder.a();
            RealWebSocket socket = new RealWebSocket(TaskRunner.h, build, this, new Random(), client.I, client.J);
            // The upgrade request below sets permessage-deflate itself, so a caller-set extensions
            // header is refused through socket.c.
            if (((Headers) build.d).a("Sec-WebSocket-Extensions") != null) {
                socket.c(new ProtocolException("Request header not permitted: 'Sec-WebSocket-Extensions'"), null);
            } else {
                // Copy of the shared client limited to the web socket protocols
                H1.s_2 clientBuilder = new H1.s_2();
                clientBuilder.a = client.a;
                clientBuilder.b = client.b;
                r1.m_2.V(clientBuilder.c_2, client.d);
                r1.m_2.V(clientBuilder.d, client.f);
                clientBuilder.f = client.n;
                clientBuilder.g = client.o;
                clientBuilder.h = client.p;
                clientBuilder.i = client.q;
                clientBuilder.j = client.r;
                clientBuilder.k = client.s;
                clientBuilder.l = client.t;
                clientBuilder.m = client.u;
                clientBuilder.n = client.v;
                clientBuilder.o = client.w;
                clientBuilder.p = client.x;
                clientBuilder.q = client.y;
                clientBuilder.r = client.z;
                clientBuilder.s = client.A;
                clientBuilder.t = client.B;
                clientBuilder.u = client.C;
                clientBuilder.v = client.D;
                clientBuilder.w = client.E;
                clientBuilder.x = client.F;
                clientBuilder.y = client.G;
                clientBuilder.z = client.H;
                clientBuilder.A = client.I;
                clientBuilder.B = client.J;
                clientBuilder.C = client.K;
                clientBuilder.e = new F.d_2();
                List protocols = RealWebSocket.w;
                // Checked like the client builder rules: h2_prior_knowledge alone or a list with
                // http/1.1, never http/1.0 or null. SPDY_3 is removed.
                ArrayList list = new ArrayList<>(protocols);
                Protocol priorKnowledge = Protocol.H2_PRIOR_KNOWLEDGE;
                if (!list.contains(priorKnowledge) && !list.contains(Protocol.HTTP_1_1)) {
                    throw new IllegalArgumentException("protocols must contain h2_prior_knowledge or http/1.1: " + list);
                }
                if (list.contains(priorKnowledge) && list.size() > 1) {
                    throw new IllegalArgumentException("protocols containing h2_prior_knowledge cannot use other protocols: " + list);
                }
                if (list.contains(Protocol.HTTP_1_0)) {
                    throw new IllegalArgumentException("protocols must not contain http/1.0: " + list);
                }
                if (list.contains(null)) {
                    throw new IllegalArgumentException("protocols must not contain null");
                }
                list.remove(Protocol.SPDY_3);
                if (!list.equals(clientBuilder.s)) {
                    clientBuilder.C = null;
                }
                List protocolsCopy = Collections.unmodifiableList(list);
                clientBuilder.s = protocolsCopy;
                OkHttpClient webSocketClient = new OkHttpClient(clientBuilder);
                H1.v_2 upgradeBuilder = build.h();
                upgradeBuilder.b("Upgrade", "websocket");
                upgradeBuilder.b("Connection", "Upgrade");
                upgradeBuilder.b("Sec-WebSocket-Key", socket.f);
                // 13 is the RFC 6455 protocol version.
                upgradeBuilder.b("Sec-WebSocket-Version", "13");
                upgradeBuilder.b("Sec-WebSocket-Extensions", "permessage-deflate");
                Request upgradeRequest = upgradeBuilder.a();
                RealCall call = new RealCall(webSocketClient, upgradeRequest, true);
                socket.g = call;
                H0.i_2 responseCallback = new H0.i_2(socket, 8, upgradeRequest);
                // A call can be started only once; a second start throws.
                if (!call.o.compareAndSet(false, true)) {
                    throw new IllegalStateException("Already Executed");
                }
                call.p = Platform.a.g();
                Dispatcher dispatcher = webSocketClient.a;
                AsyncCall asyncCall = new AsyncCall(call, responseCallback);
                synchronized (dispatcher) {
                    ((ArrayDeque) dispatcher.b).add(asyncCall);
                }
                dispatcher.x();
            }
            // webSocket is assigned only here, so disconnect before this point closes nothing.
            this.webSocket = socket;
            // Setup asks for audio-only responses in the given language with echoTargetLanguage
            // on. It is passed to i right after the upgrade is enqueued, before the handshake
            // finishes.
            JSONObject payload = new JSONObject().put("setup", new JSONObject().put("model", "models/gemini-3.5-live-translate-preview").put("generationConfig", new JSONObject().put("responseModalities", new JSONArray().put("AUDIO")).put("translationConfig", new JSONObject().put("targetLanguageCode", language).put("echoTargetLanguage", true))));
            RealWebSocket currentSocket = this.webSocket;
            if (currentSocket != null) {
                String setupMessage = payload.toString();
                currentSocket.i(setupMessage);
            }
        } catch (Throwable thrown) {
            // Checked exceptions such as JSONException propagate unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    public final void disconnect() {
        this.stopped = true;
        RealWebSocket wSConnection = this.webSocket;
        if (wSConnection != null) {
            // 1000 is the normal-closure status. stopped is set first.
            wSConnection.b(null, 1000);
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
            this.setupCallback.a();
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
                byte[] audioBytes = Base64.decode(data, 0);
                // Decoded as 16-bit little-endian samples; an odd trailing byte is dropped.
                short[] samples = new short[audioBytes.length / 2];
                ByteBuffer wrapped = ByteBuffer.wrap(audioBytes);
                ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;
                wrapped.order(byteOrder).asShortBuffer().get(samples);
                this.audioCallback.c(samples);
            }
        }
    }

    public static final OkHttpClient sessionConfig;

    static {
        H1.s_2 builder = new H1.s_2();
        TimeUnit unit = TimeUnit.SECONDS;
        // The shared client gets a 20-second "interval" setting, and each connect derives its
        // socket client from it.
        builder.A = I1.b_2.b("interval", 20L, unit);
        sessionConfig = new OkHttpClient(builder);
    }

    public static String classifyError(String msg, int code) {
        // Locale.ROOT keeps lowercasing independent of the device locale.
        String lower = msg.toLowerCase(Locale.ROOT);
        // Quota takes precedence: code 429, or a q0 match for "quota" or "resource_exhausted",
        // returns it even for 400-403. After that, those codes or a match for "api key" or
        // "permission" give invalid_key; anything else is connection.
        if (code != 429 && !G1.d_2.q0(lower, "quota") && !G1.d_2.q0(lower, "resource_exhausted")) {
            return (code == 400 || code == 401 || code == 403 || G1.d_2.q0(lower, "api key") || G1.d_2.q0(lower, "permission")) ? "invalid_key" : "connection";
        }
        return "quota";
    }

    // Rethrows checked exceptions such as JSONException without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
