/*
 * Stand-in for the licence API (https://vendor.example/api/lisans/v2/...). Not the real service: it refuses every call
 * (trial, activation, poll, release) with an answer the app reads as a refusal. It never grants and makes no token.
 */
package standin;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public final class LicenseStandIn {
    public volatile int calls;

    MockResponse dispatch(RecordedRequest request) {
        calls++;
        String path = request.getRequestUrl().encodedPath();
        if (path.endsWith("/etkinlestir")) return refuse(404, "KEY_NOT_FOUND");
        if (path.endsWith("/cihaz-denemesi")) return refuse(403, "TRIAL_DENIED");
        return refuse(404, "NOT_FOUND");
    }

    private static MockResponse refuse(int status, String code) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json")
            .setBody("{\"ok\":false,\"code\":\"" + code + "\"}");
    }
}
