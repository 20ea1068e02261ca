package app.tordavio;

import P.G_2;
import P.H_2;

import S.B_2;
import S.a_2;
import S.x_2;

import W.C_2;
import W.E_2;
import W.e_2;
import W.f0;

import android.content.Context;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.b_2;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.ui.PlayerView;

import f.h_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import k0.f_2;

import app.licensing.ActivationTask;

import media.MediaTypes;

import r1.g;
import r1.i_2;
import r1.o_2;

import app.tordavio.ui.AudioChunkFunction;
import app.tordavio.ui.BackgroundTask;
import app.tordavio.ui.Channel;
import app.tordavio.ui.ChannelStore;
import app.tordavio.ui.CodeDialogClickListener;
import app.tordavio.ui.ControlsHideRunnable;
import app.tordavio.ui.DubLanguage;
import app.tordavio.ui.GeminiLiveSession;
import app.tordavio.ui.LicenseManager;
import ui.LicenseState;
import app.tordavio.ui.LocaleHelper;
import app.tordavio.ui.PlaybackErrorFunction;
import app.tordavio.ui.PlayerControlClickListener;
import app.tordavio.ui.PlayerEventListener;
import app.tordavio.ui.PlayerRenderersFactory;
import app.tordavio.ui.ResamplingAudioProcessor;
import ui.UpdateManager;

/**
 * Full-screen player for the static channel list. For any language other than "original" it also
 * runs a GeminiLiveSession alongside playback.
 */
public final class PlayerActivity extends h_2 {
    public static List channels = o_2.a;
    /**
     * Shared across instances; it stays -1 until a channel has been shown.
     */
    public static int currentIndex = -1;
    public C_2 player;
    public GeminiLiveSession streamSession;
    public int channelIndex;
    public int sourceIndex;
    public int attempts;
    public TextView titleView;
    public TextView statusView;
    public View overlay;
    public ProgressBar progressBar;
    public View controls;
    public Button languageButton;
    public Button favoriteButton;
    public boolean controlsVisible;
    public final ResamplingAudioProcessor playbackState = new ResamplingAudioProcessor();
    public String language = "original";
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ControlsHideRunnable hideOverlayTask = new ControlsHideRunnable(this, 0);

    public final void changeChannel(int step) {
        int target = channelIndex + step;
        // This wraps at both ends. With 5 channels, index 0 and step -1 give (5 + -1) % 5 = 4, and
        // index 4 with step 1 gives 0. Steps below -size would leave a negative index; callers
        // pass 1 or -1. The list must not be empty, and onCreate finishes before any call when it
        // is.
        channelIndex = (channels.size() + target) % channels.size();
        // Each newly selected channel starts from its first source URL.
        sourceIndex = 0;
        currentIndex = channelIndex;
        updateTitle();
        prepareMedia();
        // save is false, so switching channels reapplies the chosen language without writing it
        // back to preferences.
        setLanguage(language, false);
    }

    public final Channel currentChannel() {
        return (Channel) channels.get(channelIndex);
    }

    // Replaces the playlist with the current source of the channel and starts playback.
    public final void prepareMedia() {
        C_2 exoPlayer = this.player;
        // Only the URL at sourceIndex is used, so sourceIndex must be a valid index into the
        // channel's urls.
        g1.Y_2 mediaItems = g1.G_2.n(G_2.a((String) currentChannel().urls.get(this.sourceIndex)));
        exoPlayer.S();
        ArrayList mediaSources = new ArrayList<>();
        for (int i = 0; i < mediaItems.f; i++) {
            G_2 mediaItem = (G_2) mediaItems.get(i);
            mediaSources.add(exoPlayer.q.d(mediaItem));
        }
        exoPlayer.S();
        exoPlayer.v(exoPlayer.g0_3);
        exoPlayer.r();
        exoPlayer.G++;
        ArrayList holders = exoPlayer.o;
        // All existing entries are removed. Their indices are dropped from the shuffle order, and
        // later indices shift down by the removed count. For example, removing 2 entries from
        // order [3, 0, 2, 1] drops 0 and 1 and maps 3 to 1 and 2 to 0, giving [1, 0].
        if (!holders.isEmpty()) {
            int size = holders.size();
            // Removing from the back keeps the remaining indices valid during the loop.
            for (int i = size - 1; i >= 0; i--) {
                holders.remove(i);
            }
            g0.a0_2 oldOrder = exoPlayer.L;
            int[] oldIndices = oldOrder.b;
            int[] newIndices = new int[oldIndices.length - size];
            int removed = 0;
            for (int i = 0; i < oldIndices.length; i++) {
                int index = oldIndices[i];
                if (index >= 0 && index < size) {
                    removed++;
                } else {
                    int target = i - removed;
                    if (index >= 0) {
                        index -= size;
                    }
                    newIndices[target] = index;
                }
            }
            // The new order's Random is seeded from the old one, so the shuffle sequence continues
            // from the earlier seed.
            exoPlayer.L = new g0.a0_2(newIndices, new Random(oldOrder.a.nextLong()));
        }
        ArrayList newHolders = new ArrayList<>();
        for (int i = 0; i < mediaSources.size(); i++) {
            W.Z_2 holder = new W.Z_2((g0.a_2) mediaSources.get(i), exoPlayer.p);
            newHolders.add(holder);
            // New entries are inserted from index 0 in playlist order.
            holders.add(i, new W.B_2(holder.b, holder.a));
        }
        exoPlayer.L = exoPlayer.L.a(newHolders.size());
        f0 timeline = new f0(holders, exoPlayer.L);
        boolean emptyTimeline = timeline.q();
        int windowCount = timeline.d;
        if (!emptyTimeline && -1 >= windowCount) {
            throw new P.t_2();
        }
        int firstWindow = timeline.a(exoPlayer.F);
        // -9223372036854775807L is Long.MIN_VALUE + 1, the library's unset-time value, so playback
        // starts at the item's default position.
        W.b0_2 maskedInfo = exoPlayer.B(exoPlayer.g0_3, timeline, exoPlayer.C(timeline, firstWindow, -9223372036854775807L));
        int newState = maskedInfo.e;
        // Player states are 1 idle, 2 buffering and 4 ended. Unless the player is idle, a valid
        // first window makes it buffer; otherwise it ends at once.
        if (firstWindow != -1 && newState != 1) {
            if (!timeline.q() && firstWindow < windowCount) {
                newState = 2;
            } else {
                newState = 4;
            }
        }
        W.b0_2 newInfo = maskedInfo.g(newState);
        long startPositionUs = B_2.N(-9223372036854775807L);
        g0.a0_2 shuffleOrder = exoPlayer.L;
        exoPlayer.k.p.a(17, new E_2(newHolders, shuffleOrder, firstWindow, startPositionUs)).b();
        exoPlayer.P(newInfo, 0, 1, !exoPlayer.g0_3.b.a.equals(newInfo.b.a) && !exoPlayer.g0_3.a.q(), 4, exoPlayer.s(newInfo), -1, false);
        this.player.E();
        this.player.J(true);
    }

    /**
     * Every call first tears down any running session and clears the resampler history. "original"
     * turns processing off. A missing Gemini key or an app below the stored minimum version shows
     * an error. An active license starts the stream at once; otherwise a license refresh continues
     * through ActivationTask.
     */
    public final void setLanguage(String code, boolean save) {
        this.language = code;
        Button button = this.languageButton;
        button.setText("🌐 " + ("original".equals(code) ? getString(2131755192) : ChannelStore.INSTANCE.languageDisplayName(code)));
        if (save) {
            ChannelStore.getPrefs(this).edit().putString("language", code).apply();
        }
        GeminiLiveSession geminiLiveSession = this.streamSession;
        if (geminiLiveSession != null) {
            geminiLiveSession.disconnect();
        }
        this.streamSession = null;
        ResamplingAudioProcessor resamplingAudioProcessor = this.playbackState;
        synchronized (resamplingAudioProcessor.lock) {
            resamplingAudioProcessor.historyLength = 0;
        }
        // Each language change starts again with zero attempts.
        this.attempts = 0;
        if ("original".equals(code)) {
            this.playbackState.shouldResample = false;
            this.statusView.setText(getString(2131755234));
            // false lets the overlay fade after 5 s. The error and connecting paths below pass
            // true, so those messages are not auto-hidden.
            showOverlay(false);
            return;
        }
        String geminiKey = ChannelStore.getGeminiKey(this);
        // An empty key means none is stored, so the error message stays on screen.
        if (geminiKey.length() == 0) {
            this.playbackState.shouldResample = false;
            this.statusView.setText(getString(2131755233, getString(2131755211)));
            showOverlay(true);
            return;
        }
        this.statusView.setText(getString(2131755235, ChannelStore.INSTANCE.languageDisplayName(code)));
        showOverlay(true);
        // A stored minimum version code above the installed one blocks the language stream and
        // starts an update check instead.
        if (getSharedPreferences("tordavio_update", 0).getInt("min", 0) > UpdateManager.installedVersionCode(this)) {
            this.playbackState.shouldResample = false;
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
        // Without an active license a refresh runs first; ActivationTask receives the language and
        // key to continue with.
        licenseManager.refresh(true, new ActivationTask(this, code, geminiKey, 2));
    }

    public final void showControls() {
        this.controls.setVisibility(0);
    }

    /**
     * Resets the overlay to fully visible and cancels any pending hide or running fade. false
     * schedules hideOverlayTask after 5 s. true keeps the overlay, and when the controls are
     * showing it posts a separate hide after 6 s.
     */
    public final void showOverlay(boolean controlsVisible) {
        this.controlsVisible = controlsVisible;
        this.handler.removeCallbacks(this.hideOverlayTask);
        this.overlay.animate().cancel();
        this.overlay.setAlpha(1.0f);
        if (!controlsVisible) {
            this.handler.postDelayed(this.hideOverlayTask, 5000L);
            return;
        }
        if (this.controls.getVisibility() == 0) {
            this.handler.postDelayed(new ControlsHideRunnable(this, 1), 6000L);
        }
    }

    /**
     * Stops the language stream after a failure, disables resampling and clears its history, then
     * shows a license-based reason with the overlay kept visible.
     */
    public static final void showStreamError(PlayerActivity activity) {
        GeminiLiveSession geminiLiveSession = activity.streamSession;
        if (geminiLiveSession != null) {
            geminiLiveSession.disconnect();
        }
        activity.streamSession = null;
        activity.playbackState.shouldResample = false;
        ResamplingAudioProcessor resamplingAudioProcessor = activity.playbackState;
        synchronized (resamplingAudioProcessor.lock) {
            resamplingAudioProcessor.historyLength = 0;
        }
        LicenseState state = (LicenseState) LicenseManager.instance.getStatus().d;
        int ordinal = state.ordinal();
        // Same mapping as the lock screen, except that states other than the first and ordinal 4
        // get a different generic reason.
        int reason = ordinal != 0 ? ordinal != 4 ? 2131755210 : 2131755175 : LicenseManager.initialized ? 2131755177 : 2131755178;
        activity.statusView.setText(activity.getString(2131755233, activity.getString(reason))
                + (state == LicenseState.EXPIRED ? "\n" + activity.getString(2131755159, "vendor.example/buy/pocket-tv") : ""));
        activity.showOverlay(true);
    }

    /**
     * The session is stored in streamSession before connect runs, so setLanguage and onDestroy can
     * disconnect it at any point.
     */
    public final void startStream(String apiKey, String languageCode) {
        (this.streamSession = new GeminiLiveSession(new BackgroundTask(this, 4, languageCode), new AudioChunkFunction(this, 0), new PlaybackErrorFunction(this, languageCode, apiKey))).connect(apiKey, languageCode, false);
    }

    public final void updateTitle() {
        ChannelStore channelStore = ChannelStore.INSTANCE;
        String channelId = currentChannel().channelId;
        String prefix = ChannelStore.getFavorites(this).contains(channelId) ? "⭐ " : "";
        this.titleView.setText(prefix + channelStore.countryFlagEmoji(currentChannel().country) + "  " + currentChannel().channelName);
        // An empty prefix means the channel is not a favourite, which selects the hollow star.
        this.favoriteButton.setText(prefix.length() == 0 ? "☆" : "★");
    }

    @Override
    public final void attachBaseContext(Context context) {
        super.attachBaseContext(LocaleHelper.wrapContext(context));
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Media next/previous, channel up/down (166, 167) and D-pad right/left change channel.
        // Menu (82), captions (175) and D-pad down open the language dialog. Bookmark (174) and
        // D-pad up toggle the favourite. Enter (66), play/pause (85) and D-pad centre (23) fall
        // through to the code at the end; every other key goes to the default handler.
        if (keyCode != 66) {
            if (keyCode == 82) {
                showLanguageDialog();
                return true;
            }
            if (keyCode != 85) {
                if (keyCode == 87) {
                    changeChannel(1);
                    return true;
                }
                if (keyCode == 88) {
                    changeChannel(-1);
                    return true;
                }
                if (keyCode == 166) {
                    changeChannel(1);
                    return true;
                }
                if (keyCode == 167) {
                    changeChannel(-1);
                    return true;
                }
                if (keyCode == 174) {
                    toggleFavorite();
                    return true;
                }
                if (keyCode == 175) {
                    showLanguageDialog();
                    return true;
                }
                switch (keyCode) {
                    case 19:
                        toggleFavorite();
                        return true;
                    case 20:
                        showLanguageDialog();
                        return true;
                    case 21:
                        changeChannel(-1);
                        return true;
                    case 22:
                        changeChannel(1);
                        return true;
                    case 23:
                        break;
                    default:
                        return super.onKeyDown(keyCode, event);
                }
            }
        }
        // Enter, play/pause and the D-pad centre toggle playback.
        C_2 exoPlayer = this.player;
        exoPlayer.J(!exoPlayer.w());
        // false lets the overlay fade again after 5 s.
        showOverlay(false);
        return true;
    }

    @Override
    public final void onStart() {
        super.onStart();
        UpdateManager.retryCount++;
    }

    @Override
    public final void onStop() {
        super.onStop();
        UpdateManager.scheduleRetry(this);
        C_2 exoPlayer = this.player;
        // player stays null when onCreate finished early.
        if (exoPlayer != null) {
            exoPlayer.J(false);
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        LicenseManager.init(this);
        setContentView(2131558430);
        // 128 is FLAG_KEEP_SCREEN_ON, so the display stays on during playback.
        getWindow().addFlags(128);
        this.titleView = (TextView) findViewById(2131362076);
        this.statusView = (TextView) findViewById(2131362050);
        this.overlay = findViewById(2131362006);
        this.progressBar = (ProgressBar) findViewById(2131361986);
        this.controls = findViewById(2131361878);
        this.languageButton = (Button) findViewById(2131361883);
        this.favoriteButton = (Button) findViewById(2131361882);
        if (!MediaTypes.isTelevision(this)) {
            findViewById(2131361961).setVisibility(8);
        }
        findViewById(2131362009).setOnClickListener(new PlayerControlClickListener(this, 0));
        findViewById(2131361881).setOnClickListener(new PlayerControlClickListener(this, 1));
        findViewById(2131361885).setOnClickListener(new PlayerControlClickListener(this, 2));
        findViewById(2131361884).setOnClickListener(new PlayerControlClickListener(this, 3));
        this.languageButton.setOnClickListener(new PlayerControlClickListener(this, 4));
        this.favoriteButton.setOnClickListener(new PlayerControlClickListener(this, 5));
        List list = channels;
        // With no channels or no active license the activity closes before the player is created,
        // leaving player null. onStop and onDestroy check for that.
        if (list.isEmpty() || !LicenseManager.instance.isActive()) {
            finish();
            return;
        }
        this.channelIndex = b_2.i(getIntent().getIntExtra("index", 0), 0, list.size() - 1);
        PlayerRenderersFactory renderersFactory = new PlayerRenderersFactory(this);
        W.p_2 builder = new W.p_2(this, renderersFactory);
        a_2.k(!builder.t);
        builder.t = true;
        this.player = new C_2(builder);
        PlayerView playerView = (PlayerView) findViewById(2131362009);
        playerView.setPlayer(this.player);
        this.player.l.a(new PlayerEventListener(this));
        this.playbackState.outputCallback = new AudioChunkFunction(this, 1);
        G.b_2 periodicCheck = new G.b_2(6, this);
        // The first periodic check runs 60 s after creation.
        this.handler.postDelayed(periodicCheck, 60000L);
        String string = ChannelStore.getPrefs(this).getString("language", "original");
        // Falls back to "original" when the stored value is null.
        this.language = string != null ? string : "original";
        this.sourceIndex = 0;
        currentIndex = this.channelIndex;
        updateTitle();
        prepareMedia();
        // Same order as changeChannel: title, then media, then language, with save false.
        setLanguage(this.language, false);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Drops every pending runnable on the main handler, including overlay hides and the
        // periodic check, before anything is released.
        this.handler.removeCallbacksAndMessages(null);
        GeminiLiveSession geminiLiveSession = this.streamSession;
        if (geminiLiveSession != null) {
            geminiLiveSession.disconnect();
        }
        C_2 exoPlayer = this.player;
        if (exoPlayer != null) {
            StringBuilder builder = new StringBuilder("Release ")
                    .append(Integer.toHexString(System.identityHashCode(exoPlayer))).append(" [AndroidXMedia3/1.3.1] [")
                    .append(B_2.e).append("] [");
            String registeredModules;
            synchronized (H_2.class) {
                registeredModules = H_2.b;
            }
            a_2.u("ExoPlayerImpl", builder.append(registeredModules).append("]").toString());
            exoPlayer.S();
            if (B_2.a < 21) {
                AudioTrack track = exoPlayer.O;
                if (track != null) {
                    track.release();
                    exoPlayer.O = null;
                }
            }
            exoPlayer.z.f();
            exoPlayer.B.getClass();
            exoPlayer.C.getClass();
            e_2 audioFocusManager = exoPlayer.A;
            audioFocusManager.c = null;
            audioFocusManager.a();
            if (!exoPlayer.k.x()) {
                exoPlayer.l.e(10, new A0.h_2(8));
            }
            exoPlayer.l.d();
            exoPlayer.i.a.removeCallbacksAndMessages(null);
            k0.c bandwidthMeter = exoPlayer.t;
            X.e_2 analyticsCollector = exoPlayer.r;
            CopyOnWriteArrayList listeners = (CopyOnWriteArrayList) ((f_2) bandwidthMeter).b.a;
            // Removing inside the loop works on a CopyOnWriteArrayList, whose iterator walks a
            // snapshot.
            for (k0.b_2 listener : (CopyOnWriteArrayList<k0.b_2>) listeners) {
                if (listener.b == analyticsCollector) {
                    listener.c = true;
                    listeners.remove(listener);
                }
            }
            W.b0_2 currentInfo = exoPlayer.g0_3;
            if (currentInfo.o) {
                exoPlayer.g0_3 = currentInfo.a();
            }
            W.b0_2 idleInfo = exoPlayer.g0_3.g(1);
            exoPlayer.g0_3 = idleInfo;
            W.b0_2 resetInfo = idleInfo.b(idleInfo.b);
            exoPlayer.g0_3 = resetInfo;
            resetInfo.p = resetInfo.r;
            exoPlayer.g0_3.q = 0L;
            X.e_2 collector = exoPlayer.r;
            x_2 collectorHandler = collector.p;
            a_2.l(collectorHandler);
            collectorHandler.c(new V0.e_2(2, collector));
            exoPlayer.h.a();
            exoPlayer.G();
            Surface surface = exoPlayer.Q;
            if (surface != null) {
                surface.release();
                // Nulled after release so the released surface is not used again.
                exoPlayer.Q = null;
            }
            exoPlayer.b0 = R.c.b;
        }
    }

    public final void showLanguageDialog() {
        String deviceLanguage = ChannelStore.resolveLanguageCode();
        ArrayList arrayList = new ArrayList<>();
        arrayList.add("original");
        arrayList.add(deviceLanguage);
        // Entries are ordered as "original", the device language, a fixed set of common codes,
        // then codes from ChannelStore.countries. Duplicates keep their first position.
        for (String str : (List<String>) r1.h_2.S(new String[]{"tr", "en", "ar", "es", "de", "fr", "ru"})) {
            if (!arrayList.contains(str)) {
                arrayList.add(str);
            }
        }
        Iterable<DubLanguage> iterable = ChannelStore.countries;
        ArrayList arrayList2 = new ArrayList<>(i_2.U(iterable, 10));
        for (DubLanguage dubLanguage : iterable) {
            arrayList2.add(dubLanguage.code);
        }
        for (String str2 : (List<String>) g.b0(arrayList2, new Y0.n_2(2))) {
            if (!arrayList.contains(str2)) {
                arrayList.add(str2);
            }
        }
        // Display names are built in the same order, so a chosen dialog index maps straight back
        // to a code in arrayList.
        ArrayList arrayList3 = new ArrayList<>(i_2.U(arrayList, 10));
        for (String str3 : (ArrayList<String>) arrayList) {
            arrayList3.add("original".equals(str3) ? getString(2131755192) : ChannelStore.INSTANCE.languageDisplayName(str3));
        }
        CharSequence[] items = (CharSequence[]) arrayList3.toArray(new String[0]);
        int indexOf = arrayList.indexOf(this.language);
        // If the current language is not in the list, "original" at index 0 is checked.
        int checkedIndex = indexOf >= 0 ? indexOf : 0;
        CodeDialogClickListener codeDialogClickListener = new CodeDialogClickListener(this, arrayList);
        f.e_2 dialogBuilder = new f.e_2(this);
        f.b_2 alertParams = dialogBuilder.a;
        alertParams.d = alertParams.a.getText(2131755041);
        alertParams.k = items;
        alertParams.m = codeDialogClickListener;
        alertParams.p = checkedIndex;
        alertParams.o = true;
        dialogBuilder.create().show();
    }

    public final void toggleFavorite() {
        Toast.makeText(this, ChannelStore.toggleFavorite(this, currentChannel().channelId) ? 2131755035 : 2131755214, 0).show();
        // The title and star are redrawn after the change.
        updateTitle();
        showOverlay(false);
    }
}
