/*
 * Serves the phone-setup HTTP endpoint. Each accepted socket goes through handleClient, which
 * rate-limits by client address, parses the request head and body, and routes to the page, the
 * status poll or one of the two authorized POSTs. Every POST first passes authorize, which checks
 * a pairing proof against currentSession and replaces that session after it expires or after ten
 * wrong proofs. submitKey stores the key and starts a test under a new testSeq with a 20 s
 * timeout; the results come back as main-thread tasks that write phase and errorCode, which the
 * phone reads through /api/status. submitLicense blocks its server thread until the main thread
 * has tried the activation.
 */
package app.tordavio.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.tordavio.actions.ErrorReportTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone-setup web server's shared state (port 8765, started by SetupActivity, accept loop in
 * BackgroundTask 3) and its request handler. INSTANCE is also the lock for serverSocket, keyTestSession
 * and the key-test state; requestTimes locks itself and createTimes.
 */
public final class LocalServer {
    public static final LocalServer INSTANCE = new LocalServer();
    public static final LocalServer instance = INSTANCE;

    /**
     * Posts to the main looper: screen redraws, the key-test timeout and the licence activation
     * all run there.
     */
    public static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Each handler reads this once into a local, so one request works against a single session
     * even if rotate swaps it meanwhile.
     */
    public static volatile PairingSession currentSession;
    /**
     * Written under INSTANCE by submitKey and the result tasks, and read without a lock by
     * /api/status, hence volatile.
     */
    public static volatile ProbeState phase = ProbeState.WAITING;
    public static volatile String errorCode = "";
    public static ServerSocket serverSocket;
    public static volatile String template = "";
    public static volatile String script = "";
    public static volatile Function0 statusListener;
    /**
     * At most one test session exists at a time: submitKey disconnects the previous one before
     * creating the next, and the result tasks clear this field.
     */
    public static GeminiLiveSession keyTestSession;
    /** Sequence number of the newest key test; reports of older tests are dropped. */
    public static volatile int testSeq;

    /**
     * Per client address, the times of that address's requests in the last minute, oldest first;
     * countRequest trims them.
     */
    public static final HashMap<String, ArrayDeque<Long>> requestTimes = new HashMap<>();
    /**
     * Per client address, the time of the last accepted key test or licence activation.
     */
    public static final HashMap<String, Long> createTimes = new HashMap<>();
    public static final Semaphore requestSlots = new Semaphore(8);

    private LocalServer() {
    }

    /** Asks the open setup screen to redraw, on the main thread. */
    public static void update() {
        MAIN.post(new CallbackRunner(2));
    }

    /** The first IPv4 address of an interface that is up and not loopback, or null. */
    public static String localIpAddress() {
        // Any failure while listing interfaces yields null, the same as finding none. The first
        // match follows the system's enumeration order.
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Serves one HTTP/1.1 request on a client socket (one request per connection). The caller
     * closes the socket. A client that stalls or drops is simply left.
     */
    public static void handleClient(Context context, Socket socket) throws IOException {
        try {
            // The 10 s read timeout turns a stalled client into a SocketTimeoutException, which
            // the outer catch swallows, so no reply is sent.
            socket.setSoTimeout(10000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String ip = socket.getInetAddress().getHostAddress();
            // Counted per peer address before any byte is read, so a refused client's request is
            // never parsed.
            if (!countRequest(ip)) {
                reply(out, 429, "{\"error\":\"slow_down\"}");
                return;
            }
            String head = readHead(in);
            if (head == null) {
                reply(out, 400, "{\"error\":\"bad_request\"}");
                return;
            }
            // lines[0] is the request line, for example "POST /api/key HTTP/1.1"; fewer than two
            // space-separated parts counts as malformed.
            String[] lines = head.split("\r\n");
            String[] request = lines[0].split(" ");
            if (request.length < 2) {
                reply(out, 400, "{\"error\":\"bad_request\"}");
                return;
            }
            String method = request[0];
            String path = request[1];
            // The query string is dropped, so "/api/status?t=5" routes like "/api/status".
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            // Stays 0 when there is no Content-Length header. If several are present, the last one
            // wins. An unparsable value becomes -1 so it is rejected below.
            int length = 0;
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0 && lines[i].substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    try {
                        length = Integer.parseInt(lines[i].substring(colon + 1).trim());
                    } catch (NumberFormatException e) {
                        length = -1;
                    }
                }
            }
            // Checked for every method before routing, so an oversized body is refused without
            // being read.
            if (length < 0 || length > 16384) {
                reply(out, 413, "{\"error\":\"too_large\"}");
                return;
            }
            boolean api = path.equals("/api/key") || path.equals("/api/license");
            if (method.equals("GET") && (path.equals("/") || path.equals("/index.html"))) {
                send(out, 200, "text/html; charset=utf-8", template.replace("/*SCRIPT*/", script));
            } else if (method.equals("GET") && path.equals("/api/status")) {
                PairingSession session = currentSession;
                // Example reply while a test runs: {"phase":"TESTING","error":"","message":""}.
                JSONObject status = new JSONObject().put("phase", phase.name()).put("error", errorCode).put("message", session != null ? session.lastMessage : "");
                reply(out, 200, status.toString());
            } else if (method.equals("POST") && api) {
                // Reads exactly Content-Length bytes. With no header the body is empty, which does
                // not parse as JSON and gets 400.
                byte[] body = readBody(in, length);
                JSONObject json;
                try {
                    json = new JSONObject(new String(body, StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    reply(out, 400, "{\"error\":\"bad_request\"}");
                    return;
                }
                // authorize has already replied when it returns null.
                PairingSession session = authorize(out, json);
                if (session == null) {
                    return;
                }
                if (path.equals("/api/key")) {
                    submitKey(context, out, ip, session, json);
                } else {
                    submitLicense(context, out, ip, session, json);
                }
            } else if (!method.equals("GET") && !method.equals("POST") || api || path.equals("/") || path.equals("/index.html") || path.equals("/api/status")) {
                reply(out, 405, "{\"error\":\"method\"}");
            } else {
                // Any other path under GET or POST, for example GET /favicon.ico.
                reply(out, 404, "{\"error\":\"not_found\"}");
            }
        } catch (IOException | JSONException e) {
        }
    }

    /**
     * Checks the phone's proof of pairing: the QR session id ("sid") or the typed code ("code"),
     * each compared as its salted derivation. Answers 410 or 401 itself and returns null then.
     */
    private static PairingSession authorize(OutputStream out, JSONObject json) throws IOException {
        PairingSession session = currentSession;
        if (session == null) {
            reply(out, 410, "{\"error\":\"expired\"}");
            return null;
        }
        // A session lives 15 minutes; then the screen shows a new QR code and code.
        if (SystemClock.elapsedRealtime() - session.createdAt > 900000L) {
            rotate(session);
            reply(out, 410, "{\"error\":\"expired\"}");
            return null;
        }
        // A non-empty sid wins, and the typed code is used only when sid is absent or empty. The
        // code is normalised, so "ab-12 cd" becomes "AB12CD".
        String presented = json.optString("sid", "");
        if (presented.isEmpty()) {
            presented = json.optString("code", "").toUpperCase(Locale.ROOT).replace("-", "").replace(" ", "");
        }
        boolean match = false;
        // Empty proofs and proofs over 64 characters are never hashed, which bounds the 10
        // 000-round work per request; they still count as a wrong attempt below.
        if (!presented.isEmpty() && presented.length() <= 64) {
            byte[] derived = EntryParser.derive(presented, session.salt).second;
            // Indexes 0 and 1 are both read, so the list must hold two expected pairs; each is
            // compared by its derived half.
            List expected = (List) session.expectedProofs.getValue();
            // Both entries are compared, in constant time, so timing tells nothing about which.
            match = MessageDigest.isEqual(derived, ((ByteArrayPair) expected.get(0)).second) | MessageDigest.isEqual(derived, ((ByteArrayPair) expected.get(1)).second);
        }
        if (match) {
            return session;
        }
        int left;
        // Counted under the session's own lock, so concurrent wrong proofs each count. Example:
        // the third wrong proof leaves left = 7, and the tenth gives 0 and rotates. A match leaves
        // the count unchanged.
        synchronized (session) {
            session.attempts++;
            left = 10 - session.attempts;
        }
        // Too many wrong codes end the session, which limits guessing the typed code.
        if (left <= 0) {
            rotate(session);
        }
        // Math.max hides negative counts, which appear when wrong proofs for the old session
        // arrive after it reached ten.
        reply(out, 401, "{\"error\":\"auth\",\"left\":" + Math.max(left, 0) + "}");
        return null;
    }

    /** Replaces the session with a new one (new QR code and code), unless it was replaced or ended. */
    private static void rotate(PairingSession old) {
        synchronized (INSTANCE) {
            // Two requests that see the same expired session both call here; the identity check
            // lets only the first replace it, and a stopped server (serverSocket null) gets no new
            // session.
            if (currentSession != old || serverSocket == null) {
                return;
            }
            currentSession = new PairingSession();
        }
        // Runs outside the lock, since it only posts to the main thread.
        update();
    }

    /** Saves the key and starts its test session; the result is read through /api/status. */
    private static void submitKey(Context context, OutputStream out, String ip, PairingSession session, JSONObject json) throws IOException {
        String key = json.optString("key", "").trim();
        // The key goes into the socket URL, so only URL-safe key characters pass.
        if (!key.matches("[A-Za-z0-9_-]{20,128}")) {
            reply(out, 400, "{\"error\":\"key\"}");
            return;
        }
        // rid identifies one form submit. An empty rid is never treated as seen, so every submit
        // without one starts a test.
        String rid = json.optString("rid", "");
        synchronized (session) {
            // A retried submit of the same form starts nothing new.
            if (!rid.isEmpty() && session.seen.contains(rid)) {
                reply(out, 202, "{\"ok\":true}");
                return;
            }
        }
        // The repeat check comes before the 5 s limit, so a retried submit still gets 202 instead
        // of 429.
        if (!countCreate(ip)) {
            reply(out, 429, "{\"error\":\"slow_down\"}");
            return;
        }
        synchronized (session) {
            session.seen.add(rid);
        }
        // The key is stored before the session check below, so a 410 from that check still leaves
        // the key saved.
        ChannelStore.setGeminiKey(context, key);
        synchronized (INSTANCE) {
            // Rechecked under INSTANCE, because the session may have been rotated or the server
            // stopped while the key was being saved.
            if (serverSocket == null || currentSession != session) {
                reply(out, 410, "{\"error\":\"expired\"}");
                return;
            }
            GeminiLiveSession old = keyTestSession;
            if (old != null) {
                old.disconnect();
            }
            // Each test gets the next number, and ErrorReportTask drops tasks that still carry an
            // older number.
            int seq = ++testSeq;
            // One flag is shared by the success callback, the error callback and the timeout task,
            // so whichever runs first reports and the others return.
            Ref.BooleanRef reported = new Ref.BooleanRef();
            // TESTING with an empty error is what /api/status shows until a result arrives.
            phase = ProbeState.TESTING;
            errorCode = "";
            keyTestSession = new GeminiLiveSession(new PostResultFunction(reported, seq), ValueConverter.IGNORE_AUDIO, new ErrorReportFunction(reported, seq));
            keyTestSession.connect(key, ChannelStore.resolveLanguageCode(), true);
            // A test with no answer after 20 s counts as a connection failure.
            MAIN.postDelayed(new ErrorReportTask(reported, seq, "connection", 4), 20000L);
        }
        // The screen is redrawn and the phone gets 202 at once; it then polls /api/status for the
        // outcome.
        update();
        reply(out, 202, "{\"ok\":true}");
    }

    /** Activates a licence key typed on the phone and answers with the licence server's message. */
    private static void submitLicense(Context context, OutputStream out, String ip, PairingSession session, JSONObject json) throws IOException, JSONException {
        String license = json.optString("license", "").trim();
        if (license.isEmpty()) {
            reply(out, 400, "{\"error\":\"license\"}");
            return;
        }
        // Licence activations share the 5 s per-address limit with key tests.
        if (!countCreate(ip)) {
            reply(out, 429, "{\"error\":\"slow_down\"}");
            return;
        }
        // The main-thread task receives holder and latch, and this thread waits on latch before
        // reading holder. This code must not run on the main thread, or the posted task could not
        // run until the wait ended.
        Ref.ObjectRef holder = new Ref.ObjectRef();
        CountDownLatch latch = new CountDownLatch(1);
        MAIN.post(new DispatchRunnable(context, license, holder, latch, 1));
        boolean done;
        try {
            // Waits at most 30 s, and an interrupt is treated like a timeout.
            done = latch.await(30L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            done = false;
        }
        // No answer in time, or an empty holder, gives 504, which send labels Gateway Timeout.
        if (!done || holder.element == null) {
            reply(out, 504, "{\"ok\":false,\"message\":\"timeout\"}");
            return;
        }
        // holder is read as a Pair of a success flag and a message. Boolean.TRUE.equals turns a
        // null or non-Boolean flag into false, and String.valueOf turns a null message into
        // "null".
        Pair pair = (Pair) holder.element;
        String message = String.valueOf(pair.getSecond());
        // Kept on the session so that later /api/status polls show the message.
        session.lastMessage = message;
        reply(out, 200, new JSONObject().put("ok", Boolean.TRUE.equals(pair.getFirst())).put("message", message).toString());
    }

    /** Counts a request of this address; false when it made more than 60 in the last minute. */
    private static boolean countRequest(String ip) {
        long now = SystemClock.elapsedRealtime();
        synchronized (requestTimes) {
            ArrayDeque<Long> times = requestTimes.get(ip);
            if (times == null) {
                times = new ArrayDeque<>();
                requestTimes.put(ip, times);
            }
            // Drops times older than 60 s. Example: with 60 times stored, the next request in the
            // minute is refused and not recorded, so a refusal does not extend the block.
            while (!times.isEmpty() && now - times.peekFirst() > 60000L) {
                times.pollFirst();
            }
            if (times.size() >= 60) {
                return false;
            }
            times.addLast(now);
            return true;
        }
    }

    /** Key tests and licence activations call out; one per address every 5 s. */
    private static boolean countCreate(String ip) {
        long now = SystemClock.elapsedRealtime();
        // Shares the requestTimes lock. A refused call does not update the time, so the 5 s run
        // from the last accepted call: accepted at 0 s, refused at 3 s, accepted at 5 s.
        synchronized (requestTimes) {
            Long last = createTimes.get(ip);
            if (last != null && now - last < 5000L) {
                return false;
            }
            createTimes.put(ip, now);
            return true;
        }
    }

    /** Request line and headers up to the blank line, at most 8 KiB; null if cut short. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // matched counts how many bytes of CR LF CR LF have been seen in a row.
        int matched = 0;
        while (head.size() < 8192) {
            int b = in.read();
            if (b < 0) {
                return null;
            }
            head.write(b);
            // Even counts expect CR and odd counts expect LF. A wrong byte restarts the count at 1
            // if it is CR and at 0 otherwise, so CR LF CR CR LF CR LF counts 1, 2, 3, 1, 2, 3, 4.
            matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
            if (matched == 4) {
                // The four terminator bytes are cut off, and ISO-8859-1 maps each byte to exactly
                // one char.
                return new String(head.toByteArray(), 0, head.size() - 4, StandardCharsets.ISO_8859_1);
            }
        }
        // 8192 bytes without a blank line count as cut short.
        return null;
    }

    /**
     * Loops because one read may return fewer bytes than asked for. An early end throws, and
     * handleClient then drops the request without a reply. A length of 0 returns an empty array.
     */
    private static byte[] readBody(InputStream in, int length) throws IOException {
        byte[] body = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(body, read, length - read);
            if (n < 0) {
                throw new IOException("body cut short");
            }
            read += n;
        }
        return body;
    }

    private static void reply(OutputStream out, int code, String json) throws IOException {
        send(out, code, "application/json; charset=utf-8", json);
    }

    /**
     * Content-Length counts UTF-8 bytes, not chars, so "ü" counts 2. Connection: close matches the
     * one-request-per-connection rule, and no-store keeps clients from caching the page or status.
     */
    private static void send(OutputStream out, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        String reason;
        switch (code) {
            case 200: reason = "OK"; break;
            case 202: reason = "Accepted"; break;
            case 400: reason = "Bad Request"; break;
            case 401: reason = "Unauthorized"; break;
            case 404: reason = "Not Found"; break;
            case 405: reason = "Method Not Allowed"; break;
            case 410: reason = "Gone"; break;
            case 413: reason = "Payload Too Large"; break;
            case 429: reason = "Too Many Requests"; break;
            // 504 is the only other code this class passes in, so it gets the default phrase.
            default: reason = "Gateway Timeout"; break;
        }
        String head = "HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
            + "\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n";
        // The head is plain ASCII; it is written before the body, and both are flushed before the
        // caller closes the socket.
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
