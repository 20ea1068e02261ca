/*
 * Stand-in for the app's update server (https://updates.example/tordavio/surum.json). Not the real service: it serves a
 * manifest it computes from the APK bytes it serves (versionCode, minVersionCode, versionName, url, sha256) and that file.
 */
package standin;

import java.security.MessageDigest;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import org.json.JSONObject;

public final class UpdateStandIn {
    public volatile int versionCode = 1;
    public volatile int minVersionCode = 1;
    public volatile byte[] apk = new byte[0];

    MockResponse dispatch(RecordedRequest request) throws Exception {
        String path = request.getRequestUrl().encodedPath();
        if (path.endsWith("surum.json")) {
            StringBuilder sha256 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha256.append(String.format("%02x", b));
            JSONObject manifest = new JSONObject().put("versionCode", versionCode).put("minVersionCode", minVersionCode)
                .put("versionName", "v" + versionCode).put("url", "app-" + versionCode + ".apk").put("sha256", sha256);
            return new MockResponse().setHeader("Content-Type", "application/json").setBody(manifest.toString());
        }
        if (path.endsWith(".apk")) return new MockResponse().setBody(new Buffer().write(apk));
        return new MockResponse().setResponseCode(404);
    }
}
