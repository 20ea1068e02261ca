/*
 * Tests the main screen on the bundled catalog: the category picker with its counts, the heading
 * and tiles, search with its debounce, favourites, and the ChannelStore rules for text, flags,
 * visibility and restored category. reset() empties ChannelStore's static lists and favourites and
 * turns auto_update off, so each launch loads the bundled catalog and no update changes it
 * mid-test. launch() waits until channels have loaded, tiles() reads the grid rows on screen, and
 * picker() opens the category dialog and can pick a row. CatalogUpdateTest reuses these helpers
 * and reset().
 */
package app.tordavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import app.tordavio.ui.Channel;
import app.tordavio.ui.ChannelStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.StandInServer;

/** Main screen (browse, search, favourites) on the bundled catalog (assets/catalog.json), and the rules under it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1600dp")
public class MainScreenTest {
    /** Static catalog state outlives a test; each test loads the catalog afresh, with the automatic update off. */
    @Before
    public void reset() throws Exception {
        StandInServer.start(); // here, not in @BeforeClass: there the server's TLS classes initialise before Conscrypt
        // favoriteIds set to null makes the next use load the favourites from prefs again.
        ChannelStore.allChannels = Collections.emptyList();
        ChannelStore.visibleChannels = Collections.emptyList();
        ChannelStore.favoriteIds = null;
        // Off, so a launch starts no background update that could rewrite the catalog during the
        // test.
        ChannelStore.getPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("auto_update", false).commit();
    }

    static ActivityController<MainActivity> launch(Bundle saved) throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Checks that the launcher intent resolves to MainActivity before the intent is used.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launcher);
        MainActivity main = (saved == null ? c.setup() : c.setup(saved)).get();
        // Waits at most 100 rounds of 50 ms for the heading to leave its loading text.
        for (int i = 0; i < 100 && main.heading.getText().toString().equals(main.getString(R.string.loading_channels)); i++) {
            StartApp.settle(50);
        }
        return c;
    }

    static List<String> tiles(MainActivity main) {
        // Idles 100 ms so that pending list updates are drawn first; only the attached children
        // are read, not the whole adapter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> names = new ArrayList<>();
        RecyclerView grid = main.findViewById(R.id.channelList);
        for (int i = 0; i < grid.getChildCount(); i++) names.add(((TextView) grid.getChildAt(i).findViewById(R.id.name)).getText().toString());
        return names;
    }

    /** Opens the phone category picker and returns its rows; picks the row starting with {@code pick} when given. */
    static List<String> picker(MainActivity main, String pick) {
        main.findViewById(R.id.categoryButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getItem(i).toString());
        // Clicks every row that starts with pick, so the prefix should match a single row.
        for (int i = 0; pick != null && i < rows.size(); i++) {
            if (rows.get(i).startsWith(pick)) list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        // The dialog is closed here only when nothing was picked.
        if (pick == null) dialog.dismiss();
        return rows;
    }

    @Test
    public void browse() throws Exception {
        MainActivity main = launch(null).get();
        // Device country (US) first, then by name; the Spanish channel is down and hidden, so Spain has no row.
        assertEquals(Arrays.asList("🌐  All channels   (10)", "⭐  Favorites   (0)", "🇺🇸  United States   (2)", "🇫🇷  France   (2)",
            "🇩🇪  Germany   (2)", "🇹🇷  " + ChannelStore.countryDisplayName("TR") + "   (3)", "🇬🇧  United Kingdom   (1)"), picker(main, null));
        assertEquals("🇺🇸  United States  ·  2 channels", main.heading.getText().toString());
        assertEquals(Arrays.asList("World News Live", "Planet Docs"), tiles(main));
        RecyclerView grid = main.findViewById(R.id.channelList);
        // The badge shows the initials of "World News Live".
        assertEquals("WN", ((TextView) grid.getChildAt(0).findViewById(R.id.badge)).getText().toString());
        assertEquals("News · English", ((TextView) grid.getChildAt(0).findViewById(R.id.summary)).getText().toString());

        picker(main, "🌐");
        assertEquals("🌐  All channels  ·  10 channels", main.heading.getText().toString());
        assertEquals("🌐  All channels   ▾", ((TextView) main.findViewById(R.id.categoryButton)).getText().toString());
        assertEquals(10, tiles(main).size());
        // Under All channels the summary starts with the flag and the country, since the countries
        // are mixed.
        assertEquals("🇹🇷 " + ChannelStore.countryDisplayName("TR") + " · News · Turkish",
            ((TextView) grid.getChildAt(0).findViewById(R.id.summary)).getText().toString());

        main.findViewById(R.id.settingsButton).performClick();
        Intent started;
        do started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (started != null && !started.getComponent().getClassName().equals(SettingsActivity.class.getName()));
        assertTrue("Settings opened", started != null);
    }

    @Test
    public void search() throws Exception {
        MainActivity main = launch(null).get();
        EditText search = main.findViewById(R.id.searchInput);
        search.setText("an");
        // Still 2 because the debounce has not run yet; after 200 ms, more than 180, the filter
        // applies.
        assertEquals(2, tiles(main).size()); // 180 ms debounce
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Germany, France and the UK ("england") match by country and come first; the rest match by name.
        assertEquals(Arrays.asList("Nachrichten Eins", "Kinderwelt", "Info Continue", "Cinema Plus", "Sport One UK",
            "Haber Kanal", "Planet Docs"), tiles(main));
        assertEquals("\"an\"  ·  7 channels", main.heading.getText().toString());
        search.setText("");
        // An empty query brings the country view back straight away, with no wait for the
        // debounce.
        assertEquals("🇺🇸  United States  ·  2 channels", main.heading.getText().toString());
        assertEquals(Arrays.asList("World News Live", "Planet Docs"), tiles(main));
    }

    @Test
    public void favourites() throws Exception {
        MainActivity main = launch(null).get();
        RecyclerView grid = main.findViewById(R.id.channelList);
        // A long press on the second tile, Planet Docs, adds it to favourites.
        assertTrue(grid.getChildAt(1).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        assertEquals("⭐ Planet Docs", tiles(main).get(1));
        assertEquals(Collections.singleton("us-docs"), ChannelStore.getPrefs(main).getStringSet("favorites", null));
        assertEquals("⭐  Favorites   (1)", picker(main, "⭐").get(1));
        assertEquals(Collections.singletonList("⭐ Planet Docs"), tiles(main));
        // The heading uses "channels" even for a count of one.
        assertEquals("⭐  Favorites  ·  1 channels", main.heading.getText().toString());
    }

    @Test
    public void rules() throws Exception {
        // Text normalisation: lower case, accents and the dotless/dotted I folded.
        assertEquals("istanbul isik cagri elan", ChannelStore.normalizeText("İSTANBUL Işık Çağrı Élan"));
        // Flags: two letters become regional indicators, "UK" is Great Britain, anything else a globe.
        assertEquals("🇬🇧", ChannelStore.countryFlagEmoji("UK"));
        assertEquals("🇩🇪", ChannelStore.countryFlagEmoji("de"));
        assertEquals("🌐", ChannelStore.countryFlagEmoji("ZZZ"));
        assertEquals("🌐", ChannelStore.countryFlagEmoji("1A"));
        assertEquals("United Kingdom", ChannelStore.countryDisplayName("UK"));
        // The country label holds the lower-cased name twice plus aliases such as "england", and
        // search matches against it.
        String label = Robolectric.buildActivity(MainActivity.class).get().buildCountryLabel("UK");
        assertTrue(label, label.startsWith("united kingdom | united kingdom") && label.contains("england"));

        // Down channels (by catalog status or by the player's down list) are hidden unless a favourite.
        ChannelStore.getPrefs(RuntimeEnvironment.getApplication()).edit().putStringSet("down_ids", new HashSet<>(Arrays.asList("b", "d")))
            .putStringSet("favorites", new HashSet<>(Arrays.asList("c", "d"))).commit();
        List<Channel> parsed = ChannelStore.parseChannels(new JSONArray("[{id:a,name:A,stream_url:'https://x/a.m3u8'},"
            + "{id:b,name:B,stream_url:'https://x/b.m3u8'},{id:c,name:C,stream_url:'https://x/c.m3u8',playback:{status:down}},"
            + "{id:d,name:D,stream_url:'https://x/d.m3u8'},{id:e,name:E,stream_url:'https://x/e.m3u8',playback:{status:down}},"
            + "{id:f,name:F,stream_url:'/relative.m3u8'}]"));
        ChannelStore.filterVisibleChannels(RuntimeEnvironment.getApplication(), parsed);
        List<String> visible = new ArrayList<>();
        for (Channel c : ChannelStore.visibleChannels) visible.add(c.channelId);
        // b (down by list) and e (down by status) are hidden; c and d are favourites and stay
        // visible; f has a relative URL and is left out.
        assertEquals(Arrays.asList("a", "c", "d"), visible);
        assertEquals("ZZ", parsed.get(0).country);
        // Emptied so that the launches below load the bundled catalog again.
        ChannelStore.allChannels = Collections.emptyList();
        ChannelStore.favoriteIds = null;

        // Restored category: kept while it still has channels, else the device country (US), else "all".
        assertEquals("FR", launch(bundle("FR")).get().selectedCategory);
        assertEquals("favorites", launch(bundle("favorites")).get().selectedCategory);
        // Spain has no visible channel, because its one channel is down, so the device country US
        // takes its place.
        assertEquals("US", launch(bundle("ES")).get().selectedCategory);
        // The catalog is now a single German channel, so neither FR nor US has any channels.
        ChannelStore.filterVisibleChannels(RuntimeEnvironment.getApplication(), ChannelStore.parseChannels(
            new JSONArray("[{id:de1,name:Eins,country:DE,stream_url:'https://x/1.m3u8'}]")));
        assertEquals("all", launch(bundle("FR")).get().selectedCategory);
        // The launch keeps the catalog it finds instead of reloading the bundled one.
        assertFalse(ChannelStore.allChannels.isEmpty());
    }

    /**
     * Saved state whose only entry is the "selected" category that MainActivity restores.
     */
    static Bundle bundle(String selected) {
        Bundle saved = new Bundle();
        saved.putString("selected", selected);
        return saved;
    }
}
