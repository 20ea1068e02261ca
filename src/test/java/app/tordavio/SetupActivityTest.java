package app.tordavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import app.tordavio.ui.ChannelStore;
import app.tordavio.ui.LocalServer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import standin.StandInServer;

/** Phone pairing: the test plays the phone against the TV's server over 127.0.0.1:8765. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SetupActivityTest.Lan.class, instrumentedPackages = "app.tordavio.ui")
public class SetupActivityTest {
    static final String GOOD = "AIzaStandInAcceptedKey_0123456789";
    static final String BAD = "AIzaStandInRefusedKey_0123456789";

    /** The TV's home-network address as the device reports it (a Robolectric host may have none). */
    @Implements(LocalServer.class)
    public static class Lan {
        @Implementation
        public static String localIpAddress() {
            // This fixed address is what the QR URL and the address text are asserted to contain.
            return "192.168.1.20";
        }
    }

    ActivityController<SetupActivity> controller;
    /**
     * Holds the HTTP status of the latest request made through http.
     */
    int code;

    @Before
    public void standInAndPrefs() throws Exception {
        StandInServer.start(); // here, not in @BeforeClass: there the server's TLS classes initialise before Conscrypt
        StandInServer.gemini.keys.add(GOOD);
        StandInServer.gemini.down = false;
        // Cleared so that no saved key or setup_skipped flag carries over between tests.
        ChannelStore.getPrefs(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    @After
    public void leave() {
        // Skipped when a test already destroyed the activity itself; destroying it is what the
        // serverGone checks show stops the server.
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    @Test
    public void phoneScansQrAndSubmitsWorkingKey() throws Exception {
        SetupActivity a = open(true);
        String page = http("GET", "/", null);
        assertEquals(200, code);
        // The page's script placeholder must be replaced, and the served script reads
        // location.hash.
        assertTrue(page.contains("location.hash") && !page.contains("/*SCRIPT*/"));
        String url = qr(a);
        assertTrue(url, url.startsWith("http://192.168.1.20:8765/#"));
        String address = text(a, R.id.setupAddress);
        assertTrue(address, address.startsWith("Or open http://192.168.1.20:8765 on your phone and enter the code "));
        // The typed code is two groups of four characters drawn from A–Z and 2–9, joined by a
        // dash.
        assertTrue(address, address.matches(".* [A-Z2-9]{4}-[A-Z2-9]{4}"));
        assertEquals(a.getString(R.string.setup_waiting), text(a, R.id.setupStatus));

        // The QR path sends sid, which is the part of the URL after '#', instead of a typed code.
        http("POST", "/api/key", new JSONObject().put("sid", url.substring(url.indexOf('#') + 1)).put("key", GOOD).put("rid", "r1"));
        assertEquals(202, code);
        // Right after the 202 the key test is still running, so the phase reads TESTING.
        assertEquals("TESTING", new JSONObject(http("GET", "/api/status", null)).getString("phase"));
        TextView status = a.findViewById(R.id.setupStatus);
        waitFor(() -> status.getCurrentTextColor() == Color.rgb(74, 222, 128));
        assertEquals("✓  " + a.getString(R.string.key_ok), status.getText().toString());
        assertEquals(a.getString(R.string.setup_done), text(a, R.id.setupButton));
        assertEquals(GOOD, ChannelStore.getGeminiKey(a));
        // The activity does not finish at once; it finishes on its own as the looper clock runs
        // on.
        assertFalse(a.isFinishing());
        waitFor(a::isFinishing);

        controller.pause().stop().destroy();
        // Destroying the activity clears the session and closes the port.
        assertTrue(LocalServer.currentSession == null && serverGone());
    }

    @Test
    public void wrongCodeIsRefusedAndRefusedKeyShowsReason() throws Exception {
        SetupActivity a = open(false);
        Matcher typed = Pattern.compile("[A-Z2-9]{4}-[A-Z2-9]{4}").matcher(text(a, R.id.setupAddress));
        assertTrue(typed.find());
        // A code starting with the other letter can never match the real one.
        String wrong = typed.group().startsWith("A") ? "BBBB-BBBB" : "AAAA-AAAA";
        // Each wrong code gets 401 and the number of attempts left: 9, then 8.
        for (int left = 9; left >= 8; left--) {
            String reply = http("POST", "/api/key", new JSONObject().put("code", wrong).put("key", GOOD));
            assertEquals(401, code);
            assertEquals(left, new JSONObject(reply).getInt("left"));
        }
        // Nothing is saved while every attempt is refused.
        assertEquals("", ChannelStore.getGeminiKey(a));

        // The correct code sent in lower case is accepted, so matching ignores case.
        http("POST", "/api/key", new JSONObject().put("code", typed.group().toLowerCase()).put("key", BAD).put("rid", "r2"));
        assertEquals(202, code);
        TextView status = a.findViewById(R.id.setupStatus);
        // Waits for the failure colour, then checks the reason in the view and in /api/status.
        waitFor(() -> status.getCurrentTextColor() == Color.rgb(252, 165, 165));
        assertEquals(a.getString(R.string.key_failed, a.getString(R.string.stt_invalid_key)), status.getText().toString());
        assertEquals("invalid_key", new JSONObject(http("GET", "/api/status", null)).getString("error"));
    }

    @Test
    public void backMarksSetupSkippedAndStopsServer() throws Exception {
        SetupActivity a = open(true);
        assertEquals(View.VISIBLE, a.findViewById(R.id.setupFirstRun).getVisibility());
        assertEquals(a.getString(R.string.setup_skip), text(a, R.id.setupButton));
        // Both key-down and key-up are dispatched, and together they count as skipping setup.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        assertTrue(ChannelStore.getPrefs(a).getBoolean("setup_skipped", false));
        controller.pause().stop().destroy();
        assertTrue(serverGone());
    }

    SetupActivity open(boolean first) throws Exception {
        controller = Robolectric.buildActivity(SetupActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), SetupActivity.class).putExtra("first", first)).setup();
        // Returning before the socket is published would let the first request find no server.
        waitFor(() -> LocalServer.serverSocket != null); // bound and published
        return controller.get();
    }

    static boolean serverGone() {
        // Any failure to connect counts as the server being gone.
        try (Socket s = new Socket("127.0.0.1", 8765)) {
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    static String text(SetupActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String qr(SetupActivity a) throws Exception {
        Bitmap b = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.setupQr)).getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // Without the PURE_BARCODE hint used in SettingsScreenTest, the reader must locate the
        // code itself.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    /** One phone request; sets code to the HTTP status. */
    String http(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765" + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        code = c.getResponseCode();
        // For statuses of 400 and above, HttpURLConnection throws from getInputStream, so the body
        // is read from the error stream instead.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper (its clock too) while the server and the stand-in work, until done or 10 s. */
    static void waitFor(BooleanSupplier done) throws Exception {
        // Uses a real 10 s deadline, unlike PlayerTest's budget in looper time. On timeout, the
        // message carries LocalServer.phase and errorCode.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out in " + LocalServer.phase + " " + LocalServer.errorCode, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
