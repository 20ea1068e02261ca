/*
 * Opens SettingsActivity under Robolectric with prefs cleared and StandInServer.gemini accepting
 * only GOOD. It checks that choosing a UI language saves it and recreates the screen, that Arabic
 * lays out right to left, and the key save-and-test flow. It also checks that the sync-offset
 * buttons step by 0.5 s and stay between 1.5 and 8.0, and that the QR images and website row carry
 * the language-specific links. Results are read straight from the shared prefs and the view texts.
 * The key test finishes asynchronously, so waitForInfo polls for it. defaultLocale restores
 * Locale.US after every test because a language choice changes the process default.
 */
package app.tordavio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import app.tordavio.ui.ChannelStore;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.util.Collections;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.StandInServer;

/** Settings screen: UI language, API key test, sync offset, QR codes and links. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    static final String GOOD = "AIzaSettingsAcceptedKey_0123456789";
    /**
     * The same preference store the activity reads and writes, so assertions see its saves
     * directly.
     */
    final SharedPreferences prefs = ChannelStore.getPrefs(RuntimeEnvironment.getApplication());

    @Before
    public void clearPrefs() throws Exception {
        StandInServer.start();
        StandInServer.gemini.keys.add(GOOD);
        // Cleared after the key is registered, so each test starts with no language, key or offset
        // saved.
        prefs.edit().clear().commit();
    }

    @After
    public void defaultLocale() {
        Locale.setDefault(Locale.US); // the chosen UI language also sets the process default
    }

    static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    static String text(SettingsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void choosingTurkishSavesItAndRecreatesInTurkish() {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        c.get().findViewById(R.id.languageButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Each language is listed under its own name, and item 1 is the one clicked below.
        assertEquals("Türkçe", dialog.getListView().getAdapter().getItem(1).toString());
        shadowOf(dialog).clickOnItem(1);
        // The instance is captured before idling, because idling runs the recreation and c.get()
        // then returns a new activity.
        SettingsActivity first = c.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tr", prefs.getString("ui_language", null));
        SettingsActivity recreated = c.get();
        assertNotSame(first, recreated);
        assertEquals("Dil: Türkçe", text(recreated, R.id.languageButton));
        assertEquals("Anahtarı kaydet", text(recreated, R.id.buildButton));
    }

    @Test
    public void arabicLaysOutRightToLeft() {
        prefs.edit().putString("ui_language", "ar").commit();
        SettingsActivity a = open();
        assertEquals(View.LAYOUT_DIRECTION_RTL, a.findViewById(R.id.languageButton).getLayoutDirection());
        assertEquals(View.LAYOUT_DIRECTION_RTL, a.getWindow().getDecorView().getLayoutDirection());
    }

    @Test
    public void savedKeyIsTestedAndRefusedKeyShowsInvalidKey() {
        SettingsActivity a = open();
        EditText key = a.findViewById(R.id.keyInput);
        key.setText(GOOD);
        a.findViewById(R.id.buildButton).performClick();
        assertEquals(GOOD, ChannelStore.getGeminiKey(a));
        // The saved state shows the last four characters of GOOD, "6789".
        assertEquals(a.getString(R.string.settings_key_saved, "6789"), text(a, R.id.keyState));
        waitForInfo(a, a.getString(R.string.key_ok));

        // This key is not in gemini.keys, so the test request is refused and the reason shown is
        // stt_invalid_key.
        key.setText("AIzaSettingsRefusedKey_00000000");
        a.findViewById(R.id.buildButton).performClick();
        waitForInfo(a, a.getString(R.string.key_failed, a.getString(R.string.stt_invalid_key)));
    }

    static void waitForInfo(SettingsActivity a, String expected) {
        try {
            // Up to 200 rounds of StartApp.settle(50). The InterruptedException is wrapped because
            // the callers declare no throws, and the assertEquals after the loop reports a
            // mismatch that remains.
            for (int i = 0; i < 200 && !text(a, R.id.settingsInfo).equals(expected); i++) StartApp.settle(50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        assertEquals(expected, text(a, R.id.settingsInfo));
    }

    @Test
    public void offsetButtonsStepHalfSecondsWithinBoundsAndSave() {
        prefs.edit().putFloat("sync_offset", 9.5f).commit();
        SettingsActivity a = open();
        // Opening the screen clamps 9.5 down to the upper bound 8.0 and saves it.
        assertEquals(8.0f, prefs.getFloat("sync_offset", 0f), 0f); // a stored out-of-range value is clamped
        View minus = a.findViewById(R.id.offsetMinus), plus = a.findViewById(R.id.offsetPlus);
        minus.performClick();
        assertEquals(7.5f, prefs.getFloat("sync_offset", 0f), 0f);
        assertEquals(a.getString(R.string.settings_sync_offset, "7.5"), text(a, R.id.offsetValue));
        // From 7.5, twelve steps reach the lower bound 1.5; the remaining eight clicks change
        // nothing.
        for (int i = 0; i < 20; i++) minus.performClick();
        assertEquals(1.5f, prefs.getFloat("sync_offset", 0f), 0f);
        plus.performClick();
        assertEquals(2.0f, prefs.getFloat("sync_offset", 0f), 0f);
        // 2.0 plus twenty steps would be 12.0, which is capped at 8.0 and shown with one decimal.
        for (int i = 0; i < 20; i++) plus.performClick();
        assertEquals(a.getString(R.string.settings_sync_offset, "8.0"), text(a, R.id.offsetValue));
    }

    @Test
    public void qrCodesDecodeToTheirLinks() throws Exception {
        prefs.edit().putString("ui_language", "de").commit();
        SettingsActivity a = open();
        // The website link's lang parameter follows the saved ui_language.
        assertEquals("https://vendor.example/tordavio/?lang=de", qr(a.findViewById(R.id.websiteQr)));
        assertEquals("https://vendor.example/satin-al/pocket-tv/", qr(a.findViewById(R.id.licenseQr)));
    }

    @Test
    public void websiteRowOpensSiteInSavedLanguageOffTv() {
        prefs.edit().putString("ui_language", "fr").commit();
        SettingsActivity a = open();
        ((View) a.findViewById(R.id.websiteUrl).getParent()).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://vendor.example/tordavio/?lang=fr", view.getDataString());
    }

    /**
     * Copies every ARGB pixel into a luminance source for ZXing. PURE_BARCODE tells the reader the
     * image holds only the code, so it skips searching for it.
     */
    static String qr(ImageView image) throws Exception {
        Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)));
        return new QRCodeReader().decode(bits, Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText(); // drawn with a 1-module margin
    }
}
