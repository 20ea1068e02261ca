/*
 * Shows a lock screen with a purchase link and its QR code while the license is inactive, and
 * closes itself once LicenseManager reports an active license. onResume registers
 * LockRefreshAction kind 1 as LicenseManager.pendingCallback, shows the current status and starts
 * a quiet refresh, and onPause clears that callback again. showStatus reads the shared license
 * state to pick the title and message, and refreshStatus asks for a forced refresh that reports
 * back through LockRefreshAction kind 0.
 */
package app.tordavio;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.EncodeHintType;

import com.google.zxing.common.BitMatrix;

import media.MediaTypes;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.QRCodeWriter;
import java.util.Collections;

import app.tordavio.ui.LicenseManager;
import app.tordavio.ui.LicenseState;
import app.tordavio.ui.LocaleHelper;
import app.tordavio.ui.LockClickListener;
import app.tordavio.ui.LockRefreshAction;
import app.tordavio.ui.UpdateManager;

public final class LockActivity extends AppCompatActivity {
    /**
     * Set in onCreate and cleared in onDestroy; volatile so a read on another thread sees the
     * latest write.
     */
    public static volatile boolean active;

    public TextView message;
    public TextView result;

    public final void refreshStatus(boolean showChecking) {
        // Only an explicit check shows the checking text; onResume passes false so coming back to
        // the screen stays quiet.
        if (showChecking) {
            result.setText(2131755160);
        }
        LicenseManager.instance.refresh(true, new LockRefreshAction(this, 0));
    }

    public final void showStatus() {
        // A finishing activity is left alone, so a refresh result that arrives late touches no
        // views.
        if (isFinishing()) {
            return;
        }
        LicenseManager licenseManager = LicenseManager.instance;
        if (licenseManager.isActive()) {
            finish();
            return;
        }
        LicenseState state = (LicenseState) licenseManager.getStatus().state;
        ((TextView) findViewById(2131362076)).setText(state == LicenseState.UNKNOWN ? 2131755174 : 2131755189);
        // Ordinal 0 picks one of two texts by LicenseManager.initialized, ordinal 4 has its own
        // text, and every other state shares one.
        int ordinal = state.ordinal();
        this.message.setText((ordinal == 0 ? LicenseManager.initialized ? 2131755177 : 2131755178 : ordinal != 4 ? 2131755188 : 2131755175));
    }

    @Override
    public final void attachBaseContext(Context context) {
        super.attachBaseContext(LocaleHelper.wrapContext(context));
    }

    @Override
    public final void onBackPressed() {
        // Back closes this activity and every one below it in the task, rather than returning to
        // the screen under the lock.
        finishAffinity();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        active = true;
        LicenseManager.init(this);
        setContentView(2131558428);
        this.message = (TextView) findViewById(2131361989);
        this.result = (TextView) findViewById(2131362016);
        TextView purchaseText = (TextView) findViewById(2131361863);
        purchaseText.setText(getString(2131755184, new Object[]{"vendor.example/buy/pocket-tv"}));
        View qrView = findViewById(2131362013);
        ImageView imageView = (ImageView) qrView;
        try {
            // Asking for a 0x0 size makes ZXing return the matrix at its natural size, one cell
            // per module plus the 2-module margin; a 25-module code gives 29 cells, so a 290x290
            // bitmap.
            BitMatrix matrix = new QRCodeWriter().encode("https://vendor.example/buy/pocket-tv/", BarcodeFormat.QR_CODE, 0, 0, Collections.singletonMap(EncodeHintType.MARGIN, 2));
            // Each QR module is drawn as a 10x10 pixel block.
            Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth() * 10, matrix.getHeight() * 10, Bitmap.Config.RGB_565);
            int height = bitmap.getHeight();
            for (int y = 0; y < height; y++) {
                int width = bitmap.getWidth();
                for (int x = 0; x < width; x++) {
                    // Integer division maps each pixel back to its cell: pixels 0 to 9 all read
                    // cell 0, and pixel 27 reads cell 2.
                    bitmap.setPixel(x, y, matrix.get(x / 10, y / 10) ? -16777216 : -1);
                }
            }
            imageView.setImageBitmap(bitmap);
        } catch (Exception e) {
            // If encoding or drawing throws, the QR image is set to GONE and the rest of the
            // screen still works.
            imageView.setVisibility(8);
        }
        Button button = (Button) findViewById(2131361898);
        button.setOnClickListener(new LockClickListener(this, 0));
        ((Button) findViewById(2131362017)).setOnClickListener(new LockClickListener(this, 1));
        Button button2 = (Button) findViewById(2131362005);
        button2.setVisibility(MediaTypes.isTelevision(this) ? 8 : 0);
        button2.setOnClickListener(new LockClickListener(this, 2));
        button.requestFocus();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        active = false;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Clearing the callback keeps LicenseManager from calling into a paused screen; onResume
        // sets it again.
        LicenseManager.pendingCallback = null;
    }

    @Override
    public final void onResume() {
        super.onResume();
        LicenseManager.pendingCallback = new LockRefreshAction(this, 1);
        showStatus();
        refreshStatus(false);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Each onStart raises UpdateManager's counter and each onStop reports back, so the two
        // stay paired.
        UpdateManager.startedActivities++;
    }

    @Override
    public final void onStop() {
        super.onStop();
        UpdateManager.onActivityStopped(this);
    }
}
