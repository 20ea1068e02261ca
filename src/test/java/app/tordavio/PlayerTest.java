/*
 * Drives the main screen and the player under Robolectric against StandInServer. It checks that a
 * failing stream URL falls back to the next one, which then moves to the front of the stored
 * channel, and that a channel whose URLs all fail goes into down_ids and is hidden. It also checks
 * that previous and next wrap around the list, and that live dubbing mixes returned audio and
 * gives up after retries. setUp resets the static ChannelStore fields first, so each test reloads
 * the catalog. play opens a player through a tile click, and dub builds on play.
 */
package app.tordavio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.audio.AudioProcessor.AudioFormat;
import app.tordavio.ui.Channel;
import app.tordavio.ui.ChannelStore;
import app.tordavio.ui.ResamplingAudioProcessor;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import standin.StandInServer;

/** Play (fallback, channel down, wrap) and live dubbing, behind the licence check: the test itself is licensed (Licensed). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Licensed.class, instrumentedPackages = "app.tordavio.ui")
public class PlayerTest {
    @Before
    public void setUp() throws Exception {
        StandInServer.start(); // here, not in @BeforeClass: there the server's TLS classes initialise before Conscrypt
        ChannelStore.allChannels = Collections.emptyList(); // the main screen loads the bundled catalog again
        // Static fields outlive a single test, so the favourites are cleared along with the
        // catalog.
        ChannelStore.favoriteIds = null;
        // The retry test sets down to true, so it is reset here or dub could never connect.
        StandInServer.gemini.down = false;
    }

    /**
     * Advances the main looper's clock 50 ms per round and sleeps 10 ms of real time, so server
     * threads can answer between rounds. ms is a budget in looper time: 10000 gives 200 rounds.
     * The final check is returned so callers can either assert it or use the call as a pause.
     */
    static boolean waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        for (long i = 0; i < ms / 50 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    /** Main screen: searches (when query is set), taps the first tile and opens the player it starts. */
    static PlayerActivity play(String query) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(waitFor(() -> !main.visibleChannels.isEmpty(), 5000));
        if (query != null) ((EditText) main.findViewById(R.id.searchInput)).setText(query);
        // Always runs all 8 rounds, letting the search text take effect before a tile is clicked.
        waitFor(() -> false, 400);
        // Drains activities that were already started, so the intent read after the click is the
        // one that click started.
        while (shadowOf(main).getNextStartedActivity() != null) { }
        // Needs a bound item at position 0; an empty result would throw here.
        main.channelList.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    }

    /**
     * The URI of the current media item shows which source URL the player settled on.
     */
    static String playing(PlayerActivity player) {
        return player.player.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /**
     * Searches allChannels rather than the visible list, so a hidden channel is still found;
     * returns null when the id is absent.
     */
    static Channel stored(String id) {
        for (Channel channel : ChannelStore.allChannels) if (channel.channelId.equals(id)) return channel;
        return null;
    }

    @Test
    public void failingFirstSourceFallsBackAndWorkingOneMovesFirst() throws Exception {
        // The first tile for this search is tr-muzik: its first URL fails, which raises the
        // trying_next_source toast, and the /ok/ URL then plays.
        PlayerActivity player = play("Muzik");
        assertTrue(waitFor(() -> player.player.getPlaybackState() == Player.STATE_READY, 10000));
        String ok = "https://streams.example/ok/tr-muzik.m3u8";
        assertEquals(ok, playing(player));
        assertEquals(player.getString(R.string.trying_next_source), ShadowToast.getTextOfLatestToast());
        assertTrue(player.titleView.getText().toString().endsWith("Muzik Hat"));
        assertEquals(View.GONE, player.progressBar.getVisibility());
        // The working URL is stored first while the count stays 2, so it was reordered rather than
        // added or dropped.
        assertEquals(ok, stored("tr-muzik").urls.get(0));
        assertEquals(2, stored("tr-muzik").urls.size());
    }

    @Test
    public void channelWhoseSourcesAllFailIsMarkedDownAndHidden() throws Exception {
        // The failure is blamed on the channel only on a validated internet connection.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Sets the capabilities on getActiveNetwork(), the network the app will ask about.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        PlayerActivity player = play("Cinema");
        String none = player.getString(R.string.player_no_working);
        assertTrue(waitFor(() -> none.contentEquals(player.statusView.getText()), 10000));
        // After every source fails, the last URL tried stays the current media item.
        assertEquals("https://streams.example/gone/fr-cinema.m3u8", playing(player));
        assertTrue(ChannelStore.getPrefs(player).getStringSet("down_ids", null).contains("fr-cinema"));
        for (Channel channel : ChannelStore.visibleChannels) assertNotEquals("fr-cinema", channel.channelId);
        assertNotNull(stored("fr-cinema"));
    }

    @Test
    public void nextAndPreviousWrap() throws Exception {
        // With no query, the tiles and PlayerActivity.channels hold the whole list.
        PlayerActivity player = play(null);
        int size = PlayerActivity.channels.size();
        assertTrue(size >= 2);
        Channel first = (Channel) PlayerActivity.channels.get(0), last = (Channel) PlayerActivity.channels.get(size - 1);
        player.findViewById(R.id.ctrlPrev).performClick();
        assertTrue(player.titleView.getText().toString().endsWith(last.channelName));
        assertEquals(last.urls.get(0), playing(player));
        player.findViewById(R.id.ctrlNext).performClick();
        assertTrue(player.titleView.getText().toString().endsWith(first.channelName));
        assertEquals(first.urls.get(0), playing(player));
    }

    /** Opens the player with a Gemini key and sync offset, chooses German in the language dialog and waits for the session. */
    static PlayerActivity dub() throws Exception {
        // The key is registered with StandInServer.gemini so the session is accepted. sync_offset
        // 1.5 s equals the fifteen 0.1 s buffers the mix test must feed before any output.
        StandInServer.gemini.keys.add("test-gemini-key");
        ChannelStore.getPrefs(RuntimeEnvironment.getApplication()).edit()
            .putString("gemini_key", "test-gemini-key").putFloat("sync_offset", 1.5f).commit();
        PlayerActivity player = play(null);
        player.findViewById(R.id.ctrlLang).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String german = ChannelStore.languageDisplayName("de");
        int index = 0;
        while (!german.equals(String.valueOf(list.getAdapter().getItem(index)))) index++;
        list.performItemClick(null, index, index);
        String active = player.getString(R.string.dubbing_active, german);
        assertTrue(waitFor(() -> active.contentEquals(player.statusView.getText()), 5000));
        // Resampling is on while the session is active; the retry test expects it off after giving
        // up.
        assertTrue(player.audioProcessor.shouldResample);
        return player;
    }

    @Test
    public void dubbingMixesReturnedAudioAfterTheSyncOffset() throws Exception {
        PlayerActivity player = dub();
        ResamplingAudioProcessor audio = player.audioProcessor;
        // configure followed by flush applies 48 kHz stereo 16-bit before any buffer is queued.
        audio.configure(new AudioFormat(48000, 2, C.ENCODING_PCM_16BIT));
        audio.flush();
        // 0.1 s buffers of a 440 Hz tone, as the audio sink hands them over; 1.5 s (the offset) is held back.
        short[] tone = new short[9600];
        // 4800 frames with left and right identical at amplitude 8000, interleaved into 9600
        // shorts.
        for (int i = 0; i < 4800; i++) tone[2 * i] = tone[2 * i + 1] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 48000.0));
        for (int k = 0; k < 15; k++) {
            assertEquals(0, DubbingRulesTest.queue(audio, tone).length);
            int chunks = k + 1;
            assertTrue(waitFor(() -> audio.historyLength >= chunks * 2400, 3000)); // each 100 ms chunk came back at 24 kHz
        }
        // The sixteenth buffer is the first to produce output: 9600 samples, the same length as
        // the input.
        short[] out = DubbingRulesTest.queue(audio, tone);
        assertEquals(9600, out.length);
        double in = 0, mixed = 0;
        // Sums absolute values over the last 1600 samples (800 frames) of the input and of the
        // output.
        for (int i = 8000; i < 9600; i++) { in += Math.abs(tone[i]); mixed += Math.abs(out[i]); }
        // Original ducked to 0.22, plus the returned copy of the same tone: about 1.22 of the input.
        assertEquals(1.22, mixed / in, 0.1);
    }

    @Test
    public void dubbingConnectionErrorIsRetriedFourTimesThenShown() throws Exception {
        PlayerActivity player = dub();
        // Taken down only after dub() has confirmed a working session.
        StandInServer.gemini.down = true;
        int before = StandInServer.gemini.connections;
        player.findViewById(R.id.ctrlNext).performClick(); // the next channel reconnects the session
        String error = player.getString(R.string.err_status, player.getString(R.string.err_stream));
        assertTrue(waitFor(() -> error.contentEquals(player.statusView.getText()), 15000));
        // Five new connections means the first attempt plus four retries before the error shows.
        assertEquals(5, StandInServer.gemini.connections - before);
        assertFalse(player.audioProcessor.shouldResample);
    }
}
