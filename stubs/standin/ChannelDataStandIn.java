/*
 * Stand-in for the public channel data (https://iptv-org.github.io/api/channels.json, blocklist.json, streams.json).
 * Not the real service: it serves the files of a folder, by default stubs/data (data made for the tests).
 */
package standin;

import java.io.File;
import java.nio.file.Files;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public final class ChannelDataStandIn {
    public volatile File folder = new File("stubs/data");

    MockResponse dispatch(RecordedRequest request) throws Exception {
        String path = request.getRequestUrl().encodedPath();
        // Only the last segment picks the file; the real site uses the full path.
        File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
        if (!file.isFile()) return new MockResponse().setResponseCode(404);
        return new MockResponse().setHeader("Content-Type", "application/json")
            .setBody(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }
}
