/*
 * Stand-in for the channels' own stream hosts (test host names such as streams.example). Not real streams: the first
 * path segment of the URL says how it answers: /ok/... an HLS media playlist (#EXTM3U) whose .mp3 segments are silent
 * MPEG audio frames, /blocked/... 403, /gone/... 404, /dead/... no answer (the request waits until the client times out).
 */
package standin;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

public final class StreamStandIn {
    MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        if (path.startsWith("/blocked/")) return new MockResponse().setResponseCode(403);
        if (path.startsWith("/dead/")) return new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
        if (!path.startsWith("/ok/")) return new MockResponse().setResponseCode(404);
        if (path.endsWith(".m3u8")) {
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < 3; i++) playlist.append("#EXTINF:1.0,\nseg").append(i).append(".mp3\n");
            return new MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl")
                .setBody(playlist.append("#EXT-X-ENDLIST\n").toString());
        }
        // MPEG-1 Layer III, 128 kbit/s, 44.1 kHz: 417-byte frames; all-zero side info decodes to silence.
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = (byte) 0x64;
        Buffer segment = new Buffer();
        for (int i = 0; i < 38; i++) segment.write(frame);
        return new MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(segment);
    }
}
