/*
 * Builds the settings screen and keeps it in step with shared singletons: the stored key and sync
 * offset in ChannelStore, license status from LicenseManager, pending app updates from
 * UpdateManager and catalog refresh progress from CatalogUpdater. Clicks go to listener objects
 * built with this activity and an integer code, which call back into the public refresh methods
 * here. onCreate registers SettingsAction callbacks on the three managers and onDestroy clears
 * them, so those singletons reach this screen only while it exists. The update* methods re-read
 * shared state each time and redraw, so calling them repeatedly is harmless.
 */
package app.tordavio

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.zxing.qrcode.QRCodeWriter
import android.text.format.DateUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.tordavio.ui.ChannelStore
import app.tordavio.ui.CatalogUpdater
import app.tordavio.ui.GeminiLiveSession
import app.tordavio.ui.ItemClickListener
import app.tordavio.ui.LicenseManager
import app.tordavio.ui.LicenseState
import app.tordavio.ui.LinkOpener
import app.tordavio.ui.LocaleHelper
import app.tordavio.ui.SettingsAction
import app.tordavio.ui.SettingsClickListener
import app.tordavio.ui.SettingsClickListener2
import app.tordavio.ui.UpdateManager
import app.tordavio.ui.UpdateState
import listener.TaggedClickListener
import media.MediaTypes
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.EncodeHintType
import com.google.zxing.BarcodeFormat
import java.text.DateFormat
import java.util.Date
import java.util.Locale

class SettingsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; onResume checks it is initialized before refreshing.
     */
    lateinit var keyState: TextView
    lateinit var infoView: TextView
    lateinit var offsetView: TextView
    /**
     * Nullable session that onDestroy disconnects if one is set.
     */
    @JvmField var keyTestSession: GeminiLiveSession? = null
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        keyState = findViewById(R.id.keyState)
        infoView = findViewById(R.id.settingsInfo)
        offsetView = findViewById(R.id.offsetValue)

        val keyInput = findViewById<EditText>(R.id.keyInput)
        // Both buttons share the same input field; the listener picks its action from the trailing
        // code.
        findViewById<Button>(R.id.buildButton).setOnClickListener(SettingsClickListener(this, keyInput, 0))
        findViewById<Button>(R.id.forgetButton).setOnClickListener(SettingsClickListener(this, keyInput, 1))

        findViewById<Button>(R.id.offsetMinus).setOnClickListener(SettingsClickListener2(this, 4))
        findViewById<Button>(R.id.offsetPlus).setOnClickListener(SettingsClickListener2(this, 5))

        updateKeyState()
        // A zero delta shows the stored offset, but it also writes back the clamped value, so an
        // out-of-range stored value is corrected on open.
        adjustSyncOffset(0f)

        // Phone setup button: the phone hands the API key to the TV, so it is shown only on TV.
        val phoneSetupButton = findViewById<Button>(R.id.orderButton)
        // Hidden rather than disabled on phones, so it takes no space in the layout there.
        phoneSetupButton.visibility = if (MediaTypes.isTelevision(this)) View.VISIBLE else View.GONE
        phoneSetupButton.setOnClickListener(SettingsClickListener2(this, 6))

        // === License ===
        LicenseManager.init(this)

        // License key activation
        val licenseKeyInput = findViewById<EditText>(R.id.licenseKeyInput)
        findViewById<Button>(R.id.licenseSubmitButton).setOnClickListener(SettingsClickListener(this, licenseKeyInput, 2))
        findViewById<Button>(R.id.licenseUnlinkButton).setOnClickListener(SettingsClickListener2(this, 7))

        findViewById<TextView>(R.id.licenseBuyUrl).text = getString(R.string.license_buy, "vendor.example/satin-al/pocket-tv")
        // If encoding fails, showQrCode hides the image instead of throwing.
        showQrCode(findViewById<ImageView>(R.id.licenseQr), "https://vendor.example/satin-al/pocket-tv/")

        // Wire up pending callback
        LicenseManager.pendingCallback = SettingsAction(this, 2)

        // Install button for a downloaded update
        findViewById<Button>(R.id.ownDeviceBtn).setOnClickListener(SettingsClickListener2(this, 0))

        // === Update setup ===
        UpdateManager.updateListener = SettingsAction(this, 0)

        // Update ownDeviceBtn visibility
        updateDeviceButton()

        // Check for update on startup
        UpdateManager.checkForUpdate(this, true)

        // Update license status
        updateStatus()

        // Refresh license on open
        LicenseManager.instance.refresh(true, null)

        // Catalog refresh button
        findViewById<Button>(R.id.catalogUpdateButton).setOnClickListener(SettingsClickListener2(this, 1))

        // Auto-update toggle
        val autoUpdateToggle = findViewById<Button>(R.id.autoUpdateToggle)
        autoUpdateToggle.setOnClickListener(SettingsClickListener2(this, 2))
        CatalogUpdater.listener = SettingsAction(this, 1)

        // Website QR / Open
        findViewById<TextView>(R.id.websiteUrl).text = getString(R.string.settings_open_site, "vendor.example/tordavio")
        // The QR target carries the saved language code, so it follows the language choice made on
        // this screen.
        showQrCode(findViewById<ImageView>(R.id.websiteQr),
            "https://vendor.example/tordavio/?lang=" + LocaleHelper.getSavedLanguage(this))
        // Tap-to-open rows are wired only off TV; one LinkOpener instance serves both listeners.
        if (!MediaTypes.isTelevision(this)) {
            val openWebsite = LinkOpener(0, this)
            (findViewById<View>(R.id.websiteUrl).parent as View).setOnClickListener(ItemClickListener(openWebsite, this, 2))
            (findViewById<View>(R.id.licenseBuyUrl).parent as View).setOnClickListener(TaggedClickListener(5, openWebsite))
        }

        val languageButton = findViewById<Button>(R.id.languageButton)
        val currentLanguage = LocaleHelper.getSavedLanguage(this)
        // LANGUAGE_NAMES is indexed with the position found in SUPPORTED_LANGUAGE_CODES, so the
        // two lists must stay in the same order.
        val languageIndex = LocaleHelper.SUPPORTED_LANGUAGE_CODES.indexOf(currentLanguage)
        languageButton.text = getString(R.string.settings_language, LocaleHelper.LANGUAGE_NAMES[languageIndex])
        languageButton.setOnClickListener(SettingsClickListener2(this, 3))

        findViewById<TextView>(R.id.versionInfo).text = getString(R.string.version_info, "1.6.0")

        // Runs last so the catalog section shows current state before any CatalogUpdater callback
        // arrives.
        updateUpdateState()
    }

    override fun onResume() {
        super.onResume()
        // Key and license status are re-read on every return to the screen, since they can change
        // while it is in the background.
        if (::keyState.isInitialized) {
            updateKeyState()
            updateStatus()
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with onActivityStopped in onStop, so each start is matched by a stop report.
        UpdateManager.startedActivities++
    }

    override fun onStop() {
        super.onStop()
        UpdateManager.onActivityStopped(this)
    }

    /**
     * Nulling the listeners stops the singletons from calling into or holding this destroyed
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        CatalogUpdater.listener = null
        LicenseManager.pendingCallback = null
        UpdateManager.updateListener = null
        keyTestSession?.disconnect()
    }

    override fun attachBaseContext(base: Context) {
        // The locale wrapper must be applied here, before resources load, for getString to use the
        // chosen language.
        super.attachBaseContext(LocaleHelper.wrapContext(base))
    }

    fun updateKeyState() {
        val key = ChannelStore.getGeminiKey(this)
        // Only the last four characters are shown; a key shorter than four is shown whole, since
        // takeLast returns the entire string.
        keyState.text = if (key.isEmpty()) getString(R.string.settings_no_key)
        else getString(R.string.settings_key_saved, key.takeLast(4))
    }

    /**
     * Reads the stored offset (3.0 if unset), adds delta and clamps to 1.5..8.0: from 7.8, a delta
     * of 0.5 gives 8.3 and is saved as 8.0.
     */
    fun adjustSyncOffset(delta: Float) {
        val offset = ChannelStore.getPrefs(this).getFloat("sync_offset", 3.0f)
        val clamped = (offset + delta).coerceIn(1.5f, 8.0f)
        ChannelStore.getPrefs(this).edit().putFloat("sync_offset", clamped).apply()
        // One decimal in the device locale, so 3.5 may show as "3,5".
        offsetView.text = getString(R.string.settings_sync_offset, "%.1f".format(Locale.getDefault(), clamped))
    }

    fun updateUpdateState() {
        val channelsStatusLine = findViewById<TextView>(R.id.channelsStatusLine)
        val progress = findViewById<ProgressBar>(R.id.updateProgress)
        val progressLabel = findViewById<TextView>(R.id.updateProgressLabel)
        val refreshBtn = findViewById<Button>(R.id.catalogUpdateButton)
        // The stamp is in seconds, hence the multiply by 1000; zero or below shows a dash instead
        // of a relative time.
        val refreshStamp = ChannelStore.refreshStamp
        val channelLine = getString(R.string.channels_status_line,
            ChannelStore.visibleChannels.size,
            if (refreshStamp > 0) DateUtils.getRelativeTimeSpanString(refreshStamp * 1000, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
            else "\u2014")
        channelsStatusLine.text = channelLine
        val toggle = findViewById<Button>(R.id.autoUpdateToggle)
        // Auto-update counts as on when the preference has never been written.
        toggle.setText(if (ChannelStore.getPrefs(this).getBoolean("auto_update", true))
            R.string.settings_auto_update_on else R.string.settings_auto_update_off)

        refreshBtn.setText(if (CatalogUpdater.isUpdating()) R.string.refreshing_channels else R.string.refresh_channels)
        progress.visibility = if (CatalogUpdater.state == UpdateState.CHECKING) View.VISIBLE else View.GONE

        // Branches on the enum ordinal, so reordering UpdateState's constants changes which label
        // each state gets.
        when (CatalogUpdater.state.ordinal) {
            0 -> progressLabel.text = ""
            1 -> {
                progressLabel.setText(R.string.checking_for_updates)
            }
            2 -> {
                // Keeps the max at 1 or more, so a total of zero still gives a valid bar.
                progress.max = maxOf(CatalogUpdater.total, 1)
                progress.progress = CatalogUpdater.progress
                progressLabel.text = getString(R.string.updating_progress, CatalogUpdater.progress, CatalogUpdater.total)
            }
            3 -> {
                val counts = CatalogUpdater.counts
                // The done label expects counts to hold at least four entries.
                progressLabel.text = getString(R.string.update_done, counts[0], counts[1], counts[2], counts[3])
            }
            4 -> {
                progressLabel.setText(R.string.update_failed)
            }
        }
    }

    fun updateStatus() {
        // Callbacks can arrive while the activity is finishing; the view is left untouched then.
        if (isFinishing) return
        val statusText = findViewById<TextView>(R.id.licenseStatusText)
        val st = LicenseManager.instance.getStatus()
        val dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault())
        val licenseText = when (st.state) {
            // UNKNOWN reads as "checking" until LicenseManager reports initialized, then as "no
            // license".
            LicenseState.UNKNOWN -> getString(if (LicenseManager.initialized) R.string.license_statusbar_no_license else R.string.license_statusbar_checking)
            LicenseState.TRIAL -> {
                // Minutes left come from the monotonic clock, floored at zero: 125 minutes
                // remaining shows as 2 hours 5 minutes.
                val minLeft = maxOf(0L, (st.expiresAt - LicenseManager.instance.getMonoTime()) / 60000)
                getString(R.string.license_status_pending, getString(R.string.activation_minutes, (minLeft / 60).toInt(), (minLeft % 60).toInt()))
            }
            LicenseState.EXPIRED -> getString(R.string.license_status_expired, dateFormat.format(Date(st.expiresAt)))
                .plus(if (LicenseManager.getPrefs().getString("hint", "").orEmpty().isNotEmpty()) "  (\u2026${LicenseManager.getPrefs().getString("hint", "").orEmpty()})" else "")
            LicenseState.LICENSED -> getString(R.string.license_status_active_lifetime)
            LicenseState.TAMPERED -> getString(R.string.license_reason_tampered)
        }
        statusText.text = licenseText
        // Hide unlink button if no license ID is stored
        findViewById<View>(R.id.licenseUnlinkButton).visibility =
            if (LicenseManager.getPrefs().contains("lid")) View.VISIBLE else View.GONE
    }

    fun updateDeviceButton() {
        if (isFinishing) return
        val ownBtn = findViewById<Button>(R.id.ownDeviceBtn)
        // A null result hides the install button; otherwise the button names the pending version.
        val pending = UpdateManager.readPendingUpdate(this)
        ownBtn.visibility = if (pending != null) View.VISIBLE else View.GONE
        if (pending != null) ownBtn.text = getString(R.string.own_device, pending.version)
    }

    companion object {

        /**
         * Encoding with width and height 0 yields the matrix at its natural module count plus a
         * one-module margin; each module is then drawn as an 8x8 pixel block. For example, a
         * 21-module code plus margins is 23 modules, giving a 184x184 bitmap. Any exception hides
         * the image view.
         */
        internal fun showQrCode(imageView: ImageView, url: String) {
            try {
                val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 1))
                val size = 8
                // RGB_565 suffices, since only black and white are drawn.
                val bmp = Bitmap.createBitmap(matrix.width * size, matrix.height * size, Bitmap.Config.RGB_565)
                for (y in 0 until bmp.height) for (x in 0 until bmp.width) {
                    bmp.setPixel(x, y, if (matrix.get(x / size, y / size)) Color.BLACK else Color.WHITE)
                }
                imageView.setImageBitmap(bmp)
            } catch (_: Exception) { imageView.visibility = View.GONE }
        }
    }
}
