/*
 * Runs a setup screen that serves a page from a local web server on port 8765 and shows its
 * address as a QR code and as text. onCreate starts that server once, under a lock on
 * LocalServer.instance: it loads the page assets into LocalServer, resets the phase and error
 * code, creates a PairingSession and starts a background thread. It then registers a status
 * listener and draws the first state. updateStatus reads the shared LocalServer statics to draw
 * the QR code, the address with the pairing code and a status line for the current phase, and
 * after a success it schedules the screen to close. onDestroy closes the socket and clears that
 * shared state so the next launch starts fresh.
 */
package app.tordavio;

import kotlin.jvm.internal.Intrinsics;

import app.tordavio.startup.TaskFunction;

import kotlin.concurrent.ThreadsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;

import callbacks.ActionRunnable;
import callbacks.ClickAction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.tordavio.ui.BackgroundTask;
import app.tordavio.ui.ChannelStore;
import app.tordavio.ui.GeminiLiveSession;
import app.tordavio.ui.LocaleHelper;
import app.tordavio.ui.LocalServer;
import app.tordavio.ui.PairingSession;
import app.tordavio.ui.ProbeState;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.util.HashMap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.QRCodeWriter;

import com.google.zxing.common.BitMatrix;

import kotlin.collections.MapsKt;

public final class SetupActivity extends AppCompatActivity {

    /**
     * Set in onCreate; until then every use in updateStatus throws the Kotlin
     * uninitialized-property error named "status".
     */
    public TextView statusView;

    /**
     * Bound to the main looper, so the delayed finish runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns at once when the activity is finishing, so no views are touched after it starts
     * closing.
     */
    public final void updateStatus() {
        if (isFinishing()) {
            return;
        }
        String formattedCode = null;
        PairingSession session = LocalServer.currentSession;
        String ipAddress;
        String url;
        if (session != null && (ipAddress = LocalServer.localIpAddress()) != null) {
            url = "http://" + ipAddress + ":8765/#" + session.sessionId;
        } else {
            url = null;
        }
        // The QR image and address text are rebuilt only when the URL changes, so repeated status
        // callbacks for the same session skip the per-pixel redraw; a null URL leaves the previous
        // image in place.
        if (url != null && !Intrinsics.areEqual(url, this.lastUrl)) {
            this.lastUrl = url;
            View view = findViewById(2131362013);
            Intrinsics.checkNotNullExpressionValue(view, "findViewById(...)");
            ImageView qrImageView = (ImageView) view;
            try {
                // With a width and height of 0 the writer returns the matrix at its natural size,
                // including the 2-module margin requested here.
                BitMatrix qrMatrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 0, 0, MapsKt.mapOf(new kotlin.Pair<>(EncodeHintType.MARGIN, 2)));
                // The bitmap is the matrix scaled by 12; for example, a 25x25 matrix gives a
                // 300x300 bitmap.
                Bitmap bitmap = Bitmap.createBitmap(qrMatrix.getWidth() * 12, qrMatrix.getHeight() * 12, Bitmap.Config.RGB_565);
                Intrinsics.checkNotNullExpressionValue(bitmap, "createBitmap(...)");
                // each QR module is drawn as a 12x12 pixel block
                int height = bitmap.getHeight();
                for (int y = 0; y < height; y++) {
                    int width = bitmap.getWidth();
                    for (int x = 0; x < width; x++) {
                        // Integer division maps each pixel back to its module, so pixel (30, 13)
                        // reads module (2, 1).
                        bitmap.setPixel(x, y, qrMatrix.get(x / 12, y / 12) ? Color.BLACK : Color.WHITE);
                    }
                }
                qrImageView.setImageBitmap(bitmap);
            } catch (Exception e) {
                // If encoding or drawing fails, the image is hidden rather than left showing an
                // older code; lastUrl is already updated, so the same URL is not retried.
                qrImageView.setVisibility(View.INVISIBLE);
            }
            TextView textView = (TextView) findViewById(2131361852);
            String currentIp = LocalServer.localIpAddress();
            // The address shown here has no session fragment and becomes an empty string when no
            // IP is found.
            String serverUrl = currentIp != null ? "http://" + currentIp + ":8765" : null;
            if (serverUrl == null) {
                serverUrl = "";
            }
            PairingSession pairingSession = LocalServer.currentSession;
            if (pairingSession != null) {
                String code = pairingSession.pairingCode;
                if (code != null) {
                    // The code must have at least four characters or substring throws; an
                    // 8-character code such as 12345678 is shown as 1234-5678.
                    String head = code.substring(0, 4);
                    Intrinsics.checkNotNullExpressionValue(head, "substring(...)");
                    String tail = code.substring(4);
                    Intrinsics.checkNotNullExpressionValue(tail, "substring(...)");
                    formattedCode = head + "-" + tail;
                }
            }
            textView.setText(getString(2131755229, serverUrl, formattedCode != null ? formattedCode : ""));
        }
        // The status line is chosen by the ordinal of LocalServer.phase; ordinals outside 0 to 3
        // leave it unchanged.
        ProbeState probeState = LocalServer.phase;
        int ordinal = probeState.ordinal();
        if (ordinal == 1) {
            TextView textTarget = this.statusView;
            if (textTarget == null) {
                Intrinsics.throwUninitializedPropertyAccessException("status");
                throw null;
            }
            textTarget.setText(2131755227);
            TextView colorTarget = this.statusView;
            if (colorTarget != null) {
                colorTarget.setTextColor(getColor(2131099748));
                return;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("status");
                throw null;
            }
        }
        if (ordinal == 2) {
            TextView textTarget = this.statusView;
            if (textTarget == null) {
                Intrinsics.throwUninitializedPropertyAccessException("status");
                throw null;
            }
            textTarget.setText("✓  " + getString(2131755154));
            TextView colorTarget = this.statusView;
            if (colorTarget == null) {
                Intrinsics.throwUninitializedPropertyAccessException("status");
                throw null;
            }
            colorTarget.setTextColor(Color.rgb(74, 222, 128));
            ((Button) findViewById(2131361874)).setText(2131755220);
            // Removing any pending post first keeps repeated success callbacks from queuing more
            // than one finish, so the screen closes 3.5 seconds after the latest one.
            this.mainHandler.removeCallbacks(this.finishRunnable);
            this.mainHandler.postDelayed(this.finishRunnable, 3500L);
            return;
        }
        if (ordinal == 0) {
            TextView textTarget = this.statusView;
            if (textTarget == null) {
                Intrinsics.throwUninitializedPropertyAccessException("status");
                throw null;
            }
            textTarget.setText(2131755230);
            TextView colorTarget = this.statusView;
            if (colorTarget != null) {
                colorTarget.setTextColor(getColor(2131099749));
                return;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("status");
                throw null;
            }
        }
        if (ordinal != 3) {
            return;
        }
        String errorCode = LocalServer.errorCode;
        TextView textTarget = this.statusView;
        if (textTarget == null) {
            Intrinsics.throwUninitializedPropertyAccessException("status");
            throw null;
        }
        // For ordinal 3 the error text wraps one of three reasons: one for "quota", one for
        // "invalid_key", and a generic one for any other error code.
        textTarget.setText(getString(2131755150, getString(Intrinsics.areEqual(errorCode, "quota") ? 2131755212 : Intrinsics.areEqual(errorCode, "invalid_key") ? 2131755209 : 2131755208)));
        TextView colorTarget = this.statusView;
        if (colorTarget != null) {
            colorTarget.setTextColor(Color.rgb(252, 165, 165));
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("status");
            throw null;
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        try {
            super.onCreate(bundle);
            setContentView(2131558432);
            // The screen stays on while pairing.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            View view = findViewById(2131362050);
            Intrinsics.checkNotNullExpressionValue(view, "findViewById(...)");
            this.statusView = (TextView) view;
            // The "first" extra, false when absent, picks the button label and whether the extra
            // view below is shown.
            boolean firstRun = getIntent().getBooleanExtra("first", false);
            Button button = (Button) findViewById(2131361874);
            button.setText(firstRun ? 2131755223 : 2131755220);
            button.setOnClickListener(new ClickAction(6, this));
            // This view is only shown on the first-run launch.
            findViewById(2131361997).setVisibility(firstRun ? View.VISIBLE : View.GONE);
            LocalServer localServer = LocalServer.instance;
            // Without a local IP no server is started and no listener is registered, so the screen
            // shows only a fixed message and updateStatus is not called from here.
            if (LocalServer.localIpAddress() == null) {
                findViewById(2131362013).setVisibility(View.INVISIBLE);
                ((TextView) findViewById(2131361852)).setText("");
                TextView textView = this.statusView;
                if (textView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("status");
                    throw null;
                }
                textView.setText(2131755221);
            } else {
                // Locking LocalServer.instance and checking serverSocket keeps a later launch from
                // reloading the assets and starting another server while a socket is open.
                synchronized (localServer) {
                    if (LocalServer.serverSocket == null) {
                        Context applicationContext = getApplicationContext();
                        InputStream htmlStream = applicationContext.getAssets().open("setup_page.html");
                        Intrinsics.checkNotNullExpressionValue(htmlStream, "open(...)");
                        Charset charset = kotlin.text.Charsets.UTF_8;
                        Reader htmlReader = new InputStreamReader(htmlStream, charset);
                        // An InputStreamReader is never a BufferedReader, so this always wraps it
                        // with an 8 KB buffer.
                        BufferedReader htmlBufferedReader = htmlReader instanceof BufferedReader ? (BufferedReader) htmlReader : new BufferedReader(htmlReader, 8192);
                        String html;
                        try {
                            html = TextStreamsKt.readText(htmlBufferedReader);
                        } catch (Throwable th) {
                            // closeFinally closes the reader on both paths; on failure a close
                            // error is attached to the original exception rather than replacing
                            // it.
                            CloseableKt.closeFinally(htmlBufferedReader, th);
                            throw th;
                        }
                        CloseableKt.closeFinally(htmlBufferedReader, null);
                        LocalServer.template = html;
                        InputStream scriptStream = applicationContext.getAssets().open("setup_page.js");
                        Intrinsics.checkNotNullExpressionValue(scriptStream, "open(...)");
                        Reader scriptReader = new InputStreamReader(scriptStream, charset);
                        BufferedReader scriptBufferedReader = scriptReader instanceof BufferedReader ? (BufferedReader) scriptReader : new BufferedReader(scriptReader, 8192);
                        String script;
                        try {
                            script = TextStreamsKt.readText(scriptBufferedReader);
                        } catch (Throwable th) {
                            CloseableKt.closeFinally(scriptBufferedReader, th);
                            throw th;
                        }
                        CloseableKt.closeFinally(scriptBufferedReader, null);
                        LocalServer.script = script;
                        // The phase, error code and session are reset before the thread starts, so
                        // both the thread and updateStatus begin from a fresh pairing state.
                        LocalServer.phase = ProbeState.WAITING;
                        LocalServer.errorCode = "";
                        LocalServer.currentSession = new PairingSession();
                        // The arguments start the thread at once as a non-daemon thread named
                        // "phone-entry" with default priority, running BackgroundTask with the
                        // application context rather than the activity.
                        ThreadsKt.thread(true, false, null, "phone-entry", -1, new BackgroundTask(applicationContext));
                    }
                }
                // The listener is set after the server block so it is in place for later phase
                // changes, and updateStatus is then called directly to draw the current state.
                LocalServer.statusListener = new TaskFunction(7, this);
                updateStatus();
            }
            button.requestFocus();
        } catch (Throwable thrown) {
            // asset reads may throw IOException; rethrow it unchanged
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Cancels a close scheduled by a success status, so it cannot run after destruction.
        this.mainHandler.removeCallbacks(this.finishRunnable);
        LocalServer localServer = LocalServer.instance;
        // Clearing serverSocket to null under the same lock that onCreate uses lets the next
        // onCreate start a fresh server.
        synchronized (localServer) {
            try {
                // Close failures are ignored so the rest of the shared state is still cleared.
                ServerSocket serverSocket = LocalServer.serverSocket;
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (Exception ignored) {
            }
            LocalServer.serverSocket = null;
            GeminiLiveSession geminiLiveSession = LocalServer.keyTestSession;
            if (geminiLiveSession != null) {
                geminiLiveSession.disconnect();
            }
            LocalServer.keyTestSession = null;
            LocalServer.statusListener = null;
            LocalServer.currentSession = null;
            // The request and creation time maps are cleared together under the requestTimes lock,
            // which is taken inside the LocalServer.instance lock.
            HashMap map = LocalServer.requestTimes;
            synchronized (map) {
                map.clear();
                LocalServer.createTimes.clear();
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // Backing out records "setup_skipped" as true with apply(), which writes asynchronously,
        // before closing; the server is then shut down in onDestroy.
        ChannelStore.getPrefs(this).edit().putBoolean("setup_skipped", true).apply();
        finish();
    }

    @Override
    public final void attachBaseContext(Context context) {
        Intrinsics.checkNotNullParameter(context, "base");
        // Every resource lookup in this activity, including the getString calls in updateStatus,
        // goes through the context returned by LocaleHelper.wrapContext.
        super.attachBaseContext(LocaleHelper.wrapContext(context));
    }

    /**
     * Rethrows any Throwable, checked ones included, without declaring it; the unchecked cast to T
     * satisfies the compiler, and the RuntimeException return type only lets callers write throw
     * sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Posted 3500 ms after a success status, and removed before each repost and in onDestroy.
     */
    public final ActionRunnable finishRunnable = new ActionRunnable(14, this);

    /**
     * Starts empty so the first real URL always differs and the QR code is drawn.
     */
    public String lastUrl = "";
}
