/*
 * Drives CatalogUpdater end to end and checks everything a run leaves behind: the final state, the
 * counts label, the rewritten catalog.json, the strike map in prefs and ChannelStore's lists. Each
 * test points StandInServer's channel-data folder at some data, either the shared stubs/data or a
 * temporary folder built by data(), and then runs the updater in the foreground or the background.
 * reset() first waits out any update still running and reuses the main-screen reset. data() after
 * each test puts the shared folder back. The updater's state and listener are static, so every
 * test depends on reset() having cleared them before it starts.
 */
package app.tordavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;
import app.tordavio.ui.CatalogUpdater;
import app.tordavio.ui.Channel;
import app.tordavio.ui.ChannelStore;
import app.tordavio.ui.UpdateState;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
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
import standin.StandInServer;

/** Catalog update against the channel-data and stream stand-ins (stubs/data: working, blocked, gone and unreachable streams). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1600dp")
public class CatalogUpdateTest {
    /**
     * Robolectric's application for this test, used for the files directory that holds
     * catalog.json and for ChannelStore's prefs.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() throws Exception {
        // An automatic update that an earlier test's main screen started in this sandbox finishes first.
        for (int i = 0; i < 300 && CatalogUpdater.isUpdating(); i++) Thread.sleep(100);
        // Starts the server, empties ChannelStore's lists and turns auto_update off, so the only
        // update that runs is the one each test starts itself.
        new MainScreenTest().reset();
        // Both are static and outlive the previous test; a DONE or FAILED left over would end the
        // polling loops in the tests at once.
        CatalogUpdater.state = UpdateState.IDLE;
        CatalogUpdater.listener = null;
    }

    /**
     * strikeRules and the other tests swap the server's static folder for a temporary one;
     * restoring stubs/data here keeps later tests on the shared data.
     */
    @After
    public void data() {
        StandInServer.channelData.folder = new File("stubs/data");
    }

    @Test
    public void updateFromSettings() throws Exception {
        // Launches with no saved state; launch() returns once the heading has left its loading
        // text.
        ActivityController<MainActivity> mainScreen = MainScreenTest.launch(null);
        MainActivity main = mainScreen.get();
        main.findViewById(R.id.settingsButton).performClick();
        Intent intent;
        // Other activities started during launch can sit in the queue ahead of the settings
        // intent, so the queue is drained until the settings intent turns up.
        do intent = shadowOf(app).getNextStartedActivity();
        while (!intent.getComponent().getClassName().equals(SettingsActivity.class.getName()));
        // The main screen is stopped as if settings covered it, so that restart() later makes it
        // show the rewritten catalog.
        mainScreen.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        settings.findViewById(R.id.catalogUpdateButton).performClick();
        // Polls for up to 600 rounds of 100 ms, which is 60 s, until the run is DONE or FAILED;
        // the extra 200 ms gives the label time to show the final counts.
        for (int i = 0; i < 600 && CatalogUpdater.state != UpdateState.DONE && CatalogUpdater.state != UpdateState.FAILED; i++) StartApp.settle(100);
        StartApp.settle(200);
        // Working: the 10 bundled that work (one via its alternate) + NewsOne + KidsTime; failing: FilmBir (no answer);
        // blocked: Cinema Plus (bundled) + SportEins; removed: MusiqueUn (gone). Adult, Gone and Banned are filtered out.
        assertEquals("12 working, 1 kept (failing), 2 kept (blocked), 1 removed",
            ((TextView) settings.findViewById(R.id.updateProgressLabel)).getText().toString());

        // Reads the written catalog and collects the ids in file order: the 11 bundled channels
        // keep their order (10 working plus fr-cinema, kept though blocked), then come the
        // generated io- channels, giving 12 working + 1 failing + 2 blocked = 15 entries.
        JSONArray written = new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), "catalog.json").toPath()),
            StandardCharsets.UTF_8)).getJSONArray("channels");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < written.length(); i++) ids.add(written.getJSONObject(i).getString("id"));
        assertEquals(Arrays.asList("tr-haber", "tr-spor", "tr-muzik", "de-nachrichten", "de-kinder", "fr-info", "fr-cinema", "us-world",
            "us-docs", "uk-sport", "es-musica", "io-newsone-us", "io-kidstime-uk", "io-sporteins-de", "io-filmbir-tr"), ids);
        // Index 2 is tr-muzik, the bundled channel that passed through its alternate, so its
        // stream_url is now that alternate.
        assertEquals("https://streams.example/ok/tr-muzik.m3u8", written.getJSONObject(2).getString("stream_url"));
        // Index 6 is fr-cinema: it is kept, but marked down.
        assertEquals("down", written.getJSONObject(6).getJSONObject("playback").getString("status"));
        // Index 10 is es-musica, which the bundled catalog has as down; now it is ok, so Spain
        // gets a picker row after the restart.
        assertEquals("ok", written.getJSONObject(10).getJSONObject("playback").getString("status"));
        // Index 12 is io-kidstime-uk, whose stream_url is the best-scored of its streams.
        assertEquals("https://streams.example/ok/kidstime-hd.m3u8", written.getJSONObject(12).getString("stream_url"));

        mainScreen.restart().resume();
        StartApp.settle(300);
        // The device country is US, and News One joins the two bundled US channels.
        assertEquals("🇺🇸  United States  ·  3 channels", main.heading.getText().toString());
        assertEquals(Arrays.asList("World News Live", "Planet Docs", "News One"), MainScreenTest.tiles(main));
        List<String> rows = MainScreenTest.picker(main, null);
        // 12 visible out of 15 written, because the three kept entries that did not work are
        // hidden.
        assertEquals("🌐  All channels   (12)", rows.get(0));
        assertTrue(rows.toString(), rows.contains("🇪🇸  Spain   (1)"));
    }

    @Test
    public void strikeRules() throws Exception {
        // Three generated channels: A streams from an ok URL, B from a blocked one and C from a
        // gone one.
        StandInServer.channelData.folder = data(
            "[{id:'A.us',name:A,country:US},{id:'B.us',name:B,country:US},{id:'C.us',name:C,country:US}]",
            "[{channel:'A.us',url:'https://streams.example/ok/a.m3u8'},{channel:'B.us',url:'https://streams.example/blocked/b.m3u8'},"
                + "{channel:'C.us',url:'https://streams.example/gone/c.m3u8'}]");
        // The updater checks the current catalog in allChannels too: b1 is blocked and g1 is gone,
        // and both are bundled.
        ChannelStore.allChannels = ChannelStore.parseChannels(new JSONArray("[{id:b1,name:B1,stream_url:'https://streams.example/blocked/b1.m3u8'},"
            + "{id:g1,name:G1,stream_url:'https://streams.example/gone/g1.m3u8'}]"));
        // Strikes are stored as JSON keyed by channel id; a generated id is "io-" plus the
        // lower-cased source id with the dot turned into a dash, so "A.us" becomes "io-a-us".
        ChannelStore.getPrefs(app).edit().putString("strikes", "{\"io-a-us\":1,\"io-b-us\":1,\"g1\":3}").commit();
        // Called directly, so the run finishes before the call returns, as the next line shows;
        // start() in failedRunLeavesCatalog runs in the background instead.
        CatalogUpdater.updateCatalog(app);
        assertEquals(UpdateState.DONE, CatalogUpdater.state);
        // A pass clears strikes; blocked/unreachable add one (drops a generated channel at two); gone sets two at once
        // (drops it at once); bundled channels are always kept.
        assertEquals("{\"b1\":1,\"g1\":2,\"io-b-us\":2,\"io-c-us\":2}", ChannelStore.getPrefs(app).getString("strikes", null));
        // In the label's order of working, kept failing, kept blocked and removed: A is the one
        // working channel, and io-b-us and io-c-us are the two removed.
        assertEquals("[1, 0, 1, 2]", Arrays.toString(CatalogUpdater.counts));
        // Bundled channels come first, then the generated ones; b1 and g1 stay in the catalog but
        // are not visible.
        assertEquals(Arrays.asList("b1", "g1", "io-a-us"), ids(ChannelStore.allChannels));
        assertEquals(Arrays.asList("io-a-us"), ids(ChannelStore.visibleChannels));
    }

    @Test
    public void streamScoringAndFiltering() throws Exception {
        String ok = "https://streams.example/ok/";
        // Only M.us survives the filter: N is nsfw, X has an xxx category, Cl is closed, Bl is on
        // the blocklist written by data(), the last channel's id is empty, and K.us has streams
        // but no channel entry.
        StandInServer.channelData.folder = data(
            "[{id:'M.us',name:Em,country:null,categories:[documentary,news]},{id:'N.us',name:N,is_nsfw:true},"
                + "{id:'X.us',name:X,categories:[xxx]},{id:'Cl.us',name:Cl,closed:'2020-01-01'},{id:'Bl.us',name:Bl},{id:'',name:E}]",
            "[{channel:'M.us',url:'http://streams.example/ok/m-2160.m3u8',quality:'2160p'},{channel:'M.us',url:'" + ok + "m-none.m3u8'},"
                + "{channel:'M.us',url:'" + ok + "m-1080i.m3u8',quality:'1080i'},{channel:'M.us',url:'" + ok + "m-720.m3u8',quality:'720p'},"
                + "{channel:'M.us',url:'" + ok + "m-1080i.m3u8',quality:'1080i'},{channel:'M.us',url:'" + ok + "m-q.m3u8?x=1',quality:'2160p'},"
                + "{channel:'M.us',url:'" + ok + "m-ref.m3u8',quality:'2160p',referrer:r},{channel:'M.us',url:'" + ok + "m-ua.m3u8',user_agent:u},"
                + "{channel:'M.us',url:'" + ok + "m.mp4',quality:'2160p'},{channel:'N.us',url:'" + ok + "n.m3u8'},{channel:'X.us',url:'" + ok + "x.m3u8'},"
                + "{channel:'Cl.us',url:'" + ok + "cl.m3u8'},{channel:'Bl.us',url:'" + ok + "bl.m3u8'},{channel:'K.us',url:'" + ok + "k.m3u8'}]");
        CatalogUpdater.updateCatalog(app);
        // Score = quality weight (1080i 5, 720p 4, none 1) + 10 for https; duplicates dropped, the best three kept.
        Channel m = ChannelStore.allChannels.get(0);
        // None of the 2160p entries (plain http, query string, referrer, .mp4) nor the user_agent
        // entry ends up among the three; traced scores are 1080i 15, 720p 14 and no quality 11.
        assertEquals(Arrays.asList("io-m-us"), ids(ChannelStore.allChannels));
        assertEquals(Arrays.asList(ok + "m-1080i.m3u8", ok + "m-720.m3u8", ok + "m-none.m3u8"), m.urls);
        // A null country becomes "ZZ", and the category is the first in the list.
        assertEquals("ZZ documentary Em", m.country + " " + m.category + " " + m.channelName);
    }

    @Test
    public void failedRunLeavesCatalog() throws Exception {
        // Pre-filled with "old" so the test can show that neither failed run rewrites the file.
        File catalog = new File(app.getFilesDir(), "catalog.json");
        Files.write(catalog.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        // Fewer than a tenth working (0 of 10) fails the run.
        StandInServer.channelData.folder = data("[]", "[]");
        JSONArray gone = new JSONArray();
        for (int i = 0; i < 10; i++) gone.put(new JSONObject().put("id", "g" + i).put("name", "G").put("stream_url", "https://streams.example/gone/" + i + ".m3u8"));
        // Sets the current catalog; the reference is kept on the next line so the test can show
        // that no failed run replaces the list.
        ChannelStore.filterVisibleChannels(app, ChannelStore.parseChannels(gone));
        List<Channel> before = ChannelStore.visibleChannels;
        CatalogUpdater.updateCatalog(app);
        assertEquals(UpdateState.FAILED, CatalogUpdater.state);
        // A list that cannot be fetched (streams.json missing: 404) fails the run started in the background.
        new File(StandInServer.channelData.folder, "streams.json").delete();
        CatalogUpdater.start(app);
        // Waits at most 100 rounds of 50 ms.
        for (int i = 0; i < 100 && CatalogUpdater.isUpdating(); i++) StartApp.settle(50);
        assertEquals(UpdateState.FAILED, CatalogUpdater.state);
        assertEquals("old", new String(Files.readAllBytes(catalog.toPath()), StandardCharsets.UTF_8));
        assertSame(before, ChannelStore.visibleChannels);
        // The gone streams would otherwise have written strikes; a failed run leaves the prefs
        // unchanged.
        assertFalse(ChannelStore.getPrefs(app).contains("strikes"));
    }

    /**
     * Writes the three source files into a new temporary folder; passing the text through org.json
     * turns the relaxed JSON (unquoted keys, single quotes) into strict JSON, and the blocklist
     * always holds Bl.us.
     */
    static File data(String channels, String streams) throws Exception {
        File folder = Files.createTempDirectory("channel-data").toFile();
        Files.write(new File(folder, "channels.json").toPath(), new JSONArray(channels).toString().getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "blocklist.json").toPath(), "[{\"channel\":\"Bl.us\",\"reason\":\"dmca\"}]".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "streams.json").toPath(), new JSONArray(streams).toString().getBytes(StandardCharsets.UTF_8));
        return folder;
    }

    /**
     * Channel ids in list order, so assertions can compare lists of plain strings.
     */
    static List<String> ids(List<Channel> channels) {
        List<String> ids = new ArrayList<>();
        for (Channel c : channels) ids.add(c.channelId);
        return ids;
    }
}
