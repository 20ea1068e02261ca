/*
 * Plays a list of live channels with ExoPlayer and can replace their audio with a dubbed stream
 * from a GeminiLiveSession. onCreate picks the start channel from the intent, builds the player
 * and then calls updateTitle, prepareMedia and setLanguage, the same order changeChannel repeats
 * on every switch. setLanguage tears down any old session and, after key, version and license
 * checks, starts a new one through startStream; showStreamError is the shared failure path.
 * showOverlay times the fading overlay and controls through the main-thread handler, and keys,
 * buttons and the language dialog all drive these methods.
 */
package app.tordavio;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import androidx.appcompat.app.AlertDialog;
import java.util.Collections;

import app.tordavio.startup.TaskFunction;

import android.content.Context;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import kotlin.ranges.RangesKt;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.ui.PlayerView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.comparisons.ComparisonsKt;

import app.licensing.ActivationTask;

import media.MediaTypes;

import kotlin.collections.CollectionsKt;

import app.tordavio.ui.AudioChunkFunction;
import app.tordavio.ui.BackgroundTask;
import app.tordavio.ui.Channel;
import app.tordavio.ui.ChannelStore;
import app.tordavio.ui.CodeDialogClickListener;
import app.tordavio.ui.ControlsHideRunnable;
import app.tordavio.ui.DubLanguage;
import app.tordavio.ui.GeminiLiveSession;
import app.tordavio.ui.LicenseManager;
import app.tordavio.ui.LicenseState;
import app.tordavio.ui.LocaleHelper;
import app.tordavio.ui.PlaybackErrorFunction;
import app.tordavio.ui.PlayerControlClickListener;
import app.tordavio.ui.PlayerEventListener;
import app.tordavio.ui.PlayerRenderersFactory;
import app.tordavio.ui.ResamplingAudioProcessor;
import app.tordavio.ui.UpdateManager;

public final class PlayerActivity extends AppCompatActivity {
    /**
     * Static, so it is shared with other activities: it must be filled before this activity
     * starts, or onCreate finishes at once.
     */
    public static List channels = Collections.emptyList();
    /**
     * Mirrors channelIndex on every channel change so other code can see which channel is playing.
     */
    public static int currentIndex = -1;
    public ExoPlayer player;
    public GeminiLiveSession streamSession;
    public int channelIndex;
    public int sourceIndex;
    /**
     * Reset to 0 by setLanguage each time a new dubbing attempt begins.
     */
    public int attempts;
    public TextView titleView;
    public TextView statusView;
    public View overlay;
    public ProgressBar progressBar;
    public View controls;
    public Button languageButton;
    public Button favoriteButton;
    /**
     * Records the last showOverlay argument: true keeps the overlay up, false lets it fade.
     */
    public boolean keepOverlay;
    public final ResamplingAudioProcessor audioProcessor = new ResamplingAudioProcessor();
    public String language = "original";
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ControlsHideRunnable hideOverlayTask = new ControlsHideRunnable(this, 0);
    public final ControlsHideRunnable hideControlsTask = new ControlsHideRunnable(this, 1);

    public final void changeChannel(int step) {
        int target = channelIndex + step;
        // Adding the size before the modulo wraps in both directions; with 5 channels, index 0 and
        // step -1 gives (5 - 1) % 5 = 4, and index 4 with step 1 gives (5 + 5) % 5 = 0. Steps here
        // are only ±1, so the sum never goes negative.
        channelIndex = (channels.size() + target) % channels.size();
        // A new channel always starts from its first URL.
        sourceIndex = 0;
        currentIndex = channelIndex;
        updateTitle();
        prepareMedia();
        // The current language is applied again without saving, so a dubbing session restarts for
        // the new channel.
        setLanguage(language, false);
    }

    public final Channel currentChannel() {
        return (Channel) channels.get(channelIndex);
    }

    // Replaces the playlist with the current source of the channel and starts playback.
    public final void prepareMedia() {
        ExoPlayer exoPlayer = this.player;
        // sourceIndex chooses among the channel's URLs; onCreate and changeChannel set it to 0
        // first.
        exoPlayer.setMediaItem(MediaItem.fromUri((String) currentChannel().urls.get(this.sourceIndex)));
        this.player.prepare();
        this.player.setPlayWhenReady(true);
    }

    public final void setLanguage(String code, boolean save) {
        this.language = code;
        Button button = this.languageButton;
        button.setText("🌐 " + ("original".equals(code) ? getString(2131755192) : ChannelStore.languageDisplayName(code)));
        if (save) {
            // Only choices made by the user are saved; onCreate and changeChannel pass false
            // because the value already came from prefs.
            ChannelStore.getPrefs(this).edit().putString("language", code).apply();
        }
        GeminiLiveSession geminiLiveSession = this.streamSession;
        if (geminiLiveSession != null) {
            // Every call drops the old session first, so at most one dubbing stream belongs to
            // this activity.
            geminiLiveSession.disconnect();
        }
        this.streamSession = null;
        ResamplingAudioProcessor resamplingAudioProcessor = this.audioProcessor;
        // The history is cleared under the processor's lock, so no stale audio mixes into the next
        // stream.
        synchronized (resamplingAudioProcessor.lock) {
            resamplingAudioProcessor.historyLength = 0;
        }
        this.attempts = 0;
        // "original" turns resampling off and lets the overlay fade after 5 s.
        if ("original".equals(code)) {
            this.audioProcessor.shouldResample = false;
            this.statusView.setText(getString(2131755234));
            showOverlay(false);
            return;
        }
        String geminiKey = ChannelStore.getGeminiKey(this);
        // Without a Gemini key the stream cannot start, so an error stays on the overlay.
        if (geminiKey.length() == 0) {
            this.audioProcessor.shouldResample = false;
            this.statusView.setText(getString(2131755233, getString(2131755211)));
            showOverlay(true);
            return;
        }
        this.statusView.setText(getString(2131755235, ChannelStore.languageDisplayName(code)));
        showOverlay(true);
        // A minimum version saved under "min" in the "tordavio_update" prefs (a missing entry
        // reads as 0) blocks dubbing while it exceeds the installed version code, and an update
        // check is started instead.
        if (getSharedPreferences("tordavio_update", Context.MODE_PRIVATE).getInt("min", 0) > UpdateManager.installedVersionCode(this)) {
            this.audioProcessor.shouldResample = false;
            this.statusView.setText(getString(2131755233, getString(2131755243)));
            showOverlay(true);
            UpdateManager.checkForUpdate(this, true);
            return;
        }
        LicenseManager licenseManager = LicenseManager.instance;
        if (licenseManager.isActive()) {
            startStream(geminiKey, code);
            return;
        }
        // With no active license, a forced refresh is asked for and an ActivationTask carrying the
        // code and key is handed to it.
        licenseManager.refresh(true, new ActivationTask(this, code, geminiKey, 2));
    }

    public final void showControls() {
        this.controls.setVisibility(View.VISIBLE);
    }

    /**
     * Resets the overlay to fully visible and cancels any pending hide or running fade. false
     * schedules hideOverlayTask after 5 s. true keeps the overlay, and when the controls are
     * showing it posts hideControlsTask after 6 s.
     */
    public final void showOverlay(boolean keepOverlay) {
        this.keepOverlay = keepOverlay;
        this.handler.removeCallbacks(this.hideOverlayTask);
        this.handler.removeCallbacks(this.hideControlsTask);
        // The running fade is cancelled before alpha is reset, or it would keep lowering alpha
        // after the reset.
        this.overlay.animate().cancel();
        this.overlay.setAlpha(1.0f);
        if (!keepOverlay) {
            this.handler.postDelayed(this.hideOverlayTask, 5000L);
            return;
        }
        if (this.controls.getVisibility() == View.VISIBLE) {
            this.handler.postDelayed(this.hideControlsTask, 6000L);
        }
    }

    /**
     * Static helper for the failure path: it stops the session, turns resampling off, clears the
     * history and keeps an explanation on screen.
     */
    public static final void showStreamError(PlayerActivity activity) {
        GeminiLiveSession geminiLiveSession = activity.streamSession;
        if (geminiLiveSession != null) {
            geminiLiveSession.disconnect();
        }
        activity.streamSession = null;
        activity.audioProcessor.shouldResample = false;
        ResamplingAudioProcessor resamplingAudioProcessor = activity.audioProcessor;
        synchronized (resamplingAudioProcessor.lock) {
            resamplingAudioProcessor.historyLength = 0;
        }
        LicenseState state = (LicenseState) LicenseManager.instance.getStatus().state;
        int ordinal = state.ordinal();
        // The reason follows the same ordinal rule as the lock screen, except that every other
        // state shares a playback-error text.
        int reason = ordinal != 0 ? ordinal != 4 ? 2131755210 : 2131755175 : LicenseManager.initialized ? 2131755177 : 2131755178;
        activity.statusView.setText(activity.getString(2131755233, activity.getString(reason))
                + (state == LicenseState.EXPIRED ? "\n" + activity.getString(2131755159, "vendor.example/buy/pocket-tv") : ""));
        activity.showOverlay(true);
    }

    public final void startStream(String apiKey, String languageCode) {
        (this.streamSession = new GeminiLiveSession(new BackgroundTask(this, 4, languageCode), new AudioChunkFunction(this, 0), new PlaybackErrorFunction(this, languageCode, apiKey))).connect(apiKey, languageCode, false);
    }

    public final void updateTitle() {
        String channelId = currentChannel().channelId;
        // The star prefix marks a favorite; its emptiness also picks the outlined or filled star
        // on the button.
        String prefix = ChannelStore.getFavorites(this).contains(channelId) ? "⭐ " : "";
        this.titleView.setText(prefix + ChannelStore.countryFlagEmoji(currentChannel().country) + "  " + currentChannel().channelName);
        this.favoriteButton.setText(prefix.length() == 0 ? "☆" : "★");
    }

    @Override
    public final void attachBaseContext(Context context) {
        super.attachBaseContext(LocaleHelper.wrapContext(context));
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Enter and play/pause skip every check and fall through to the toggle at the end, and
        // D-pad centre joins them through the switch's break.
        if (keyCode != KeyEvent.KEYCODE_ENTER) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                showLanguageDialog();
                return true;
            }
            if (keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                    changeChannel(1);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                    changeChannel(-1);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
                    changeChannel(1);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                    changeChannel(-1);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_BOOKMARK) {
                    toggleFavorite();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_CAPTIONS) {
                    showLanguageDialog();
                    return true;
                }
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        toggleFavorite();
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        showLanguageDialog();
                        return true;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        changeChannel(-1);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        changeChannel(1);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        break;
                    default:
                        // Keys not handled here go to the default handling and may return false.
                        return super.onKeyDown(keyCode, event);
                }
            }
        }
        // Enter, play/pause and the D-pad centre toggle playback.
        ExoPlayer exoPlayer = this.player;
        exoPlayer.setPlayWhenReady(!exoPlayer.getPlayWhenReady());
        showOverlay(false);
        return true;
    }

    @Override
    public final void onStart() {
        super.onStart();
        UpdateManager.startedActivities++;
    }

    @Override
    public final void onStop() {
        super.onStop();
        UpdateManager.onActivityStopped(this);
        ExoPlayer exoPlayer = this.player;
        if (exoPlayer != null) {
            // Playback pauses while the activity is not visible; onDestroy releases the player.
            exoPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        LicenseManager.init(this);
        setContentView(2131558430);
        // The display stays on during playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.titleView = (TextView) findViewById(2131362076);
        this.statusView = (TextView) findViewById(2131362050);
        this.overlay = findViewById(2131362006);
        this.progressBar = (ProgressBar) findViewById(2131361986);
        this.controls = findViewById(2131361878);
        this.languageButton = (Button) findViewById(2131361883);
        this.favoriteButton = (Button) findViewById(2131361882);
        // One view is GONE on anything that is not a television.
        if (!MediaTypes.isTelevision(this)) {
            findViewById(2131361961).setVisibility(View.GONE);
        }
        findViewById(2131362009).setOnClickListener(new PlayerControlClickListener(this, 0));
        findViewById(2131361881).setOnClickListener(new PlayerControlClickListener(this, 1));
        findViewById(2131361885).setOnClickListener(new PlayerControlClickListener(this, 2));
        findViewById(2131361884).setOnClickListener(new PlayerControlClickListener(this, 3));
        this.languageButton.setOnClickListener(new PlayerControlClickListener(this, 4));
        this.favoriteButton.setOnClickListener(new PlayerControlClickListener(this, 5));
        List list = channels;
        // When there are no channels or the license is inactive, the activity finishes before a
        // player exists, which is why onStop and onDestroy check player for null.
        if (list.isEmpty() || !LicenseManager.instance.isActive()) {
            finish();
            return;
        }
        // The intent index is clamped into the list: with 5 channels, 7 becomes 4 and -2 becomes
        // 0.
        this.channelIndex = RangesKt.coerceIn(getIntent().getIntExtra("index", 0), 0, list.size() - 1);
        PlayerRenderersFactory renderersFactory = new PlayerRenderersFactory(this);
        this.player = new ExoPlayer.Builder(this, renderersFactory).build();
        PlayerView playerView = (PlayerView) findViewById(2131362009);
        playerView.setPlayer(this.player);
        this.player.addListener(new PlayerEventListener(this));
        this.audioProcessor.outputCallback = new AudioChunkFunction(this, 1);
        // Delay for the processed audio, read from "sync_offset" with a default of 3.0 seconds.
        this.audioProcessor.delaySeconds = ChannelStore.getPrefs(this).getFloat("sync_offset", 3.0f);
        TaskFunction periodicCheck = new TaskFunction(6, this);
        // TaskFunction kind 6 is posted once, after 60 000 ms; onDestroy removes it if it has not
        // run.
        this.handler.postDelayed(periodicCheck::invoke, 60000L);
        String savedLanguage = ChannelStore.getPrefs(this).getString("language", "original");
        // A null result from prefs falls back to "original".
        this.language = savedLanguage != null ? savedLanguage : "original";
        this.sourceIndex = 0;
        currentIndex = this.channelIndex;
        updateTitle();
        prepareMedia();
        setLanguage(this.language, false);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message on this handler, covering both
        // hide tasks and the delayed task.
        this.handler.removeCallbacksAndMessages(null);
        GeminiLiveSession geminiLiveSession = this.streamSession;
        if (geminiLiveSession != null) {
            geminiLiveSession.disconnect();
        }
        ExoPlayer exoPlayer = this.player;
        if (exoPlayer != null) {
            exoPlayer.release();
        }
    }

    public final void showLanguageDialog() {
        String deviceLanguage = ChannelStore.resolveLanguageCode();
        ArrayList codes = new ArrayList<>();
        codes.add("original");
        codes.add(deviceLanguage);
        // Entries are ordered as "original", the device language, a fixed set of common codes,
        // then codes from ChannelStore.dubLanguages. Duplicates keep their first position.
        for (String code : (List<String>) CollectionsKt.listOf(new String[]{"tr", "en", "ar", "es", "de", "fr", "ru"})) {
            if (!codes.contains(code)) {
                codes.add(code);
            }
        }
        Iterable<DubLanguage> iterable = ChannelStore.dubLanguages;
        ArrayList dubCodes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(iterable, 10));
        for (DubLanguage dubLanguage : iterable) {
            dubCodes.add(dubLanguage.code);
        }
        // Dub codes are sorted in natural order before joining; with device language "en", the
        // list starts original, en, tr, ar, es, de, fr, ru.
        for (String code : (List<String>) CollectionsKt.sortedWith(dubCodes, ComparisonsKt.naturalOrder())) {
            if (!codes.contains(code)) {
                codes.add(code);
            }
        }
        // Display names are built in the same order, so a chosen dialog index maps straight back
        // to a code in codes.
        ArrayList names = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(codes, 10));
        for (String code : (ArrayList<String>) codes) {
            names.add("original".equals(code) ? getString(2131755192) : ChannelStore.languageDisplayName(code));
        }
        CharSequence[] items = (CharSequence[]) names.toArray(new String[0]);
        int current = codes.indexOf(this.language);
        // A language missing from the list selects row 0, "original".
        int checkedIndex = current >= 0 ? current : 0;
        // The listener gets the same codes list, so it can turn a chosen row into a code.
        CodeDialogClickListener codeDialogClickListener = new CodeDialogClickListener(this, codes);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(2131755041);
        dialogBuilder.setSingleChoiceItems(items, checkedIndex, codeDialogClickListener);
        dialogBuilder.create().show();
    }

    public final void toggleFavorite() {
        // ChannelStore.toggleFavorite returns the new state, which picks the toast text;
        // updateTitle then redraws the star in the title and on the button.
        Toast.makeText(this, ChannelStore.toggleFavorite(this, currentChannel().channelId) ? 2131755035 : 2131755214, Toast.LENGTH_SHORT).show();
        updateTitle();
        showOverlay(false);
    }
}
