/*
 * Stand-in for the outside servers the app names (licence API, update server, channel data, Gemini Live, streams).
 * Not the real services: one OkHttp MockWebServer serving HTTPS and WSS on port 443 of 127.0.0.1 with a certificate for the
 * fixed host names; stubs/hosts maps those names here (-Djdk.net.hosts.file) and start() points the JVM's trust store
 * at that certificate, so no URL in the app changes. Requests go to each part by the request URL's host.
 */
package standin;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.security.KeyStore;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class StandInServer {
    public static final String[] HOSTS = {"vendor.example", "updates.example", "iptv-org.github.io",
        "generativelanguage.googleapis.com", "streams.example"};
    public static final LicenseStandIn licence = new LicenseStandIn();
    public static final UpdateStandIn update = new UpdateStandIn();
    public static final ChannelDataStandIn channelData = new ChannelDataStandIn();
    public static final StreamStandIn streams = new StreamStandIn();
    public static final GeminiStandIn gemini = new GeminiStandIn();
    private static MockWebServer server;

    /**
     * Starts the stand-in and sets the trust store; call before the app builds a client. Each Robolectric sandbox loads
     * this class anew, so the port, certificate and trust store are kept JVM-wide and the sandbox that calls takes the port over.
     */
    public static synchronized void start() throws Exception {
        if (server != null && System.getProperties().get("standin.server") == server) return;
        Object previous = System.getProperties().get("standin.server");
        if (previous instanceof Closeable) {
            // Closing frees the port at once, then waits up to 5 s for the old connections: not here.
            new Thread(() -> { try { ((Closeable) previous).close(); } catch (IOException ignored) { } }).start();
        }
        String pem = System.getProperty("standin.pem");
        HeldCertificate held;
        if (pem != null) {
            held = HeldCertificate.decode(pem);
        } else {
            HeldCertificate.Builder certificate = new HeldCertificate.Builder();
            for (String host : HOSTS) certificate.addSubjectAlternativeName(host);
            held = certificate.build();
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("standin", held.certificate());
            File file = File.createTempFile("standin-trust", ".p12");
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) { trust.store(out, "changeit".toCharArray()); }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("standin.pem", held.certificatePem() + held.privateKeyPkcs8Pem());
        }
        for (int attempt = 0; server == null || System.getProperties().get("standin.server") != server; attempt++) {
            try {
                serve(held);
            } catch (BindException e) {
                if (attempt == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    private static void serve(HeldCertificate held) throws IOException {
        MockWebServer mws = new MockWebServer();
        mws.useHttps(new HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false);
        mws.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                try {
                    // The URL's host is the reverse lookup of 127.0.0.1: the name asked for is :authority (HTTP/2) or Host.
                    String authority = request.getHeader(":authority") != null ? request.getHeader(":authority") : request.getHeader("Host");
                    String host = authority != null ? authority.replaceFirst(":\\d+$", "") : request.getRequestUrl().host();
                    switch (host) {
                        case "vendor.example": return licence.dispatch(request);
                        case "updates.example": return update.dispatch(request);
                        case "iptv-org.github.io": return channelData.dispatch(request);
                        case "generativelanguage.googleapis.com": return gemini.dispatch(request);
                        // Any other host name gets the stream answers here, whereas on the real
                        // network each name reaches its own server or fails to resolve.
                        default: return streams.dispatch(request);
                    }
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
                }
            }
        });
        mws.start(InetAddress.getByName(HOSTS[0]), 443); // the address the hosts file gives the names
        server = mws;
        System.getProperties().put("standin.server", mws);
    }
}
