/*
 * Shows the channel catalog as a grid, with a category panel of "all", "favorites" and one entry
 * per country on TV and a category button otherwise. onCreate sizes the grid, wires the views and
 * starts a background load of the catalog. refreshChannels filters ChannelStore.visibleChannels
 * either by the search query or by selectedCategory, then updates the heading, the empty state and
 * both adapters. selectCategory only moves the panel highlight (focusedCategory), while
 * setCategory changes the filter (selectedCategory). onResume re-checks language, license and
 * store revision, and puts focus back on the channel the player last showed.
 */
package app.tordavio

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isGone
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.tordavio.ui.BackgroundTask
import app.tordavio.ui.Channel
import app.tordavio.ui.ChannelAdapter
import app.tordavio.ui.ChannelStore
import app.tordavio.ui.FormattedItem
import app.tordavio.ui.GlobalFocusListener
import app.tordavio.ui.LicenseManager
import app.tordavio.ui.LicenseState
import app.tordavio.ui.LocaleHelper
import app.tordavio.ui.MainTaskRunnable
import app.tordavio.ui.Scope
import app.tordavio.ui.SearchTextWatcher
import app.tordavio.ui.ToolbarClickListener
import app.tordavio.ui.UpdateManager
import media.MediaTypes
import java.text.Collator
import java.util.Locale
import kotlin.concurrent.thread

class MainActivity : AppCompatActivity() {

    /* ── Views ─────────────────────────────────────────────────────────────── */
    lateinit var heading:      TextView
    lateinit var empty:        TextView
    lateinit var channelList:  RecyclerView
    @JvmField
    var categoryList:          RecyclerView? = null
    var categoryButton:        Button? = null

    /* ── State ─────────────────────────────────────────────────────────────── */
    @JvmField
    var tvLayout       = true
    /**
     * Category rows in display order: "all" at index 0, "favorites" at 1, then countries;
     * rebuildCategories replaces the whole list.
     */
    @JvmField
    var categories     = emptyList<Scope>()
    /**
     * Key whose channels are listed when the query is empty: "all", "favorites" or a country key
     * from groupChannelsByCountry.
     */
    @JvmField
    var selectedCategory = "all"
    /**
     * Key highlighted in the panel and shown on categoryButton; during a search it follows the
     * results without changing selectedCategory.
     */
    @JvmField
    var focusedCategory  = "all"
    /**
     * Raw search text, restored from saved state in onCreate; when it is non-empty,
     * refreshChannels runs in search mode.
     */
    @JvmField
    var searchQuery    = ""

    // Favorite channel ids, re-read on every refresh
    @JvmField
    var favoriteIds: Set<String> = emptySet()

    // True when a search result, all channels or the favorites are shown
    @JvmField
    var hasFilter = true

    // Performance caches
    @JvmField
    val tileCache = HashMap<String, FormattedItem>()
    @JvmField
    val categoryLabels = HashMap<String, String>()
    /**
     * List that searchKeys were built from, compared by identity so that the keys are rebuilt only
     * when the store hands out a new list.
     */
    @JvmField
    var lastSource: List<Channel>? = null
    /**
     * Index-aligned with lastSource: the normalised channel name, a newline, then the normalised
     * country label.
     */
    @JvmField
    var searchKeys = emptyArray<String>()
    @JvmField
    val nonWordPattern = Regex("[^\\p{L}\\p{N}]+")

    // Handler / timing
    @JvmField
    val mainHandler    = Handler(Looper.getMainLooper())
    @JvmField
    var lastCategoryFocusTime = 0L
    /**
     * Marks a deferred refresh; refreshChannels clears it, and dispatchKeyEvent flushes it before
     * any non-vertical D-pad move.
     */
    @JvmField
    var dirty          = false
    /**
     * refreshChannels removes any pending post of this task from mainHandler, so a queued run
     * cannot follow a refresh that already happened.
     */
    @JvmField
    val categoryRefreshTask = MainTaskRunnable(this, 0)
    @JvmField
    val updateTask     = MainTaskRunnable(this, 1)

    @JvmField
    var restoreScroll  = false

    /**
     * Channels the grid shows, with the same list identity as the store's list when "all" is
     * selected and there is no query; onResume compares PlayerActivity.channels against it by
     * identity.
     */
    @JvmField
    var visibleChannels: List<Channel> = emptyList()
    /**
     * Last ChannelStore.revision applied in onResume; -1 until the first apply.
     */
    @JvmField
    var lastVersion = -1

    /* ── Adapters ───────────────────────────────────────────────────────────── */
    val channelAdapter  = ChannelAdapter(this, 0)
    val categoryAdapter = ChannelAdapter(this, 1)

    /**
     * Language saved at creation; onResume recreates the activity when the saved language no
     * longer matches it.
     */
    var languageTag = ""
    var resumed = false
    /**
     * Set by the first TV back press with nothing focused, so the next such press goes on to the
     * exit confirmation instead of focusing the panel again.
     */
    var backPending = false
    /**
     * Time of the back press that showed the exit toast; a second press within 2500 ms exits.
     */
    var lastBackPressTime = 0L

    /* ── Lifecycle ──────────────────────────────────────────────────────────── */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        languageTag = LocaleHelper.getSavedLanguage(this)
        LicenseManager.init(this)
        LicenseManager.instance.refresh(false, null)
        // A pending update is announced and installed; a new update check happens only when none
        // is pending.
        val pendingUpdate = UpdateManager.readPendingUpdate(this)
        if (pendingUpdate != null) {
            Toast.makeText(this, getString(R.string.update_ready, pendingUpdate.version), Toast.LENGTH_LONG).show()
            UpdateManager.installApk(this)
        } else {
            UpdateManager.checkForUpdate(this, false)
        }
        setContentView(R.layout.activity_main)

        // The setup screen opens only on a fresh start (no saved state), on TV, when no Gemini key
        // is stored and setup was not skipped.
        if (savedInstanceState == null && MediaTypes.isTelevision(this)) {
            if (ChannelStore.getGeminiKey(this).isEmpty() &&
                !ChannelStore.getPrefs(this).getBoolean("setup_skipped", false)
            ) {
                startActivity(Intent(this, SetupActivity::class.java).putExtra("first", true))
            }
        }

        heading       = findViewById(R.id.heading)
        empty         = findViewById(R.id.emptyState)
        channelList   = findViewById(R.id.channelList)
        tvLayout      = MediaTypes.isTelevision(this)
        categoryList  = findViewById(R.id.categoryList)
        categoryButton = findViewById(R.id.categoryButton)

        // Estimate the span count from the screen width; the views are not laid out yet.
        val density = resources.displayMetrics.density
        val categoryListDp = if (categoryList != null && tvLayout)
            resources.getDimension(R.dimen.category_list_width) / density + 20f
        else 0f
        val screenPadDp  = (resources.getDimension(R.dimen.panel_padding_swipe) * 2) / density
        val contentDpEst = resources.configuration.screenWidthDp - screenPadDp - categoryListDp
        val phoneSpan    = (contentDpEst / 200).toInt().coerceIn(1, 4)

        // TV always uses 3 columns; phoneSpan matters only outside the TV layout.
        channelList.layoutManager = GridLayoutManager(this, if (tvLayout) 3 else phoneSpan)
        channelList.adapter = channelAdapter
        channelList.setHasFixedSize(true)
        channelList.itemAnimator = null
        // Keeps up to 40 spare views of view type 0 for fast grid scrolling.
        channelList.recycledViewPool.setMaxRecycledViews(0, 40)

        categoryList?.layoutManager = LinearLayoutManager(this)
        categoryList?.adapter = categoryAdapter
        categoryList?.setHasFixedSize(true)
        categoryList?.itemAnimator = null
        window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener(GlobalFocusListener(this))

        categoryButton?.setOnClickListener(ToolbarClickListener(this, 0))
        findViewById<View>(R.id.settingsButton)?.setOnClickListener(ToolbarClickListener(this, 1))
        // Outside the TV layout the category panel is hidden and categories are reached through
        // categoryButton.
        if (!tvLayout) findViewById<View>(R.id.categoryPanel)?.isGone = true

        // The restored category is handed to the background load, while the query is set now so
        // that the first refresh already filters by it.
        val restoredCategory = savedInstanceState?.getString(KEY_SELECTED)
        savedInstanceState?.getString(KEY_QUERY)?.let { searchQuery = it }

        findViewById<View>(R.id.backButton).setOnClickListener { finish() }

        findViewById<EditText>(R.id.searchInput).addTextChangedListener(SearchTextWatcher(this))

        // Replaced by the category title and count at the first refreshChannels.
        heading.setText(R.string.loading_channels)

        // BackgroundTask 1 parses the catalog on this worker and posts DispatchRunnable 0, which applies it on the UI thread.
        thread(name = "catalog-load") { BackgroundTask(this, 1, restoredCategory).invoke() }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // Returning after recreate keeps the rest of the resume work off an activity with a stale
        // locale.
        if (languageTag != LocaleHelper.getSavedLanguage(this)) { recreate(); return }

        if (!LicenseManager.instance.isActive()) {
            if (LicenseManager.instance.status.state != LicenseState.UNKNOWN) {
                // LockActivity.active guards against starting a second lock screen on repeated
                // resumes.
                if (!LockActivity.active) {
                    LockActivity.active = true
                    startActivity(Intent(this, LockActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
                }
            } else {
                // Status not known yet: refresh first, then re-check
                LicenseManager.instance.refresh(true) {
                    if (!LicenseManager.instance.isActive() && !LockActivity.active) {
                        LockActivity.active = true
                        startActivity(Intent(this, LockActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP))
                    }
                }
            }
        }
        // Before the catalog has loaded there is nothing to restore or refresh.
        if (ChannelStore.allChannels.isEmpty()) return

        val playerIndex = PlayerActivity.currentIndex
        // The player's index is trusted only when the player was given this exact list and the
        // index is in range.
        val resumeChannel = if (playerIndex >= 0 &&
            PlayerActivity.channels === visibleChannels && playerIndex < visibleChannels.size) {
            visibleChannels[playerIndex]
        } else null
        // Reset so that a later resume does not reuse the same index.
        PlayerActivity.currentIndex = -1

        // After a store change: drop cached tiles, fall back to "all" if the selected country no
        // longer has channels, then rebuild and refresh while keeping the scroll position.
        if (ChannelStore.revision != lastVersion) {
            lastVersion = ChannelStore.revision
            tileCache.clear()
            if (selectedCategory != "all" && selectedCategory != "favorites") {
                val rows = ChannelStore.groupChannelsByCountry()[selectedCategory]
                if (rows.isNullOrEmpty()) selectedCategory = "all"
            }
            rebuildCategories()
            refreshChannels(keepScroll = true)
        }

        // Example: the played channel was at index 7 and is now gone, and 5 channels remain, so
        // minOf(7, 4) gives 4; with an empty list lastIndex is -1 and focus goes to the panel.
        val newIdx = if (resumeChannel != null) {
            visibleChannels.indexOfFirst { it.channelId == resumeChannel.channelId }
                .let { if (it < 0) minOf(playerIndex, visibleChannels.lastIndex) else it }
        } else -1
        if (newIdx >= 0) {
            channelList.scrollToPosition(newIdx)
            // Posted so that focus is requested after layout has bound the scrolled-to row.
            channelList.post { channelList.layoutManager?.findViewByPosition(newIdx)?.requestFocus() }
        } else if (resumeChannel != null) {
            // Nothing left to focus in the channel list
            focusSelectedCategory()
        }
    }

    /** Move TV focus to the selected item in the category panel. */
    fun focusSelectedCategory() {
        // No panel (phone layout), so there is nothing to focus.
        val rv = categoryList ?: return
        // Focus requests during a layout pass are deferred to the next message-loop turn.
        if (rv.isComputingLayout) {
            rv.post { focusSelectedCategory() }
            return
        }
        // Falls back to the first row when focusedCategory is not in the list.
        val pos = categories.indexOfFirst { it.key == focusedCategory }.takeIf { it >= 0 } ?: 0
        val itemView = rv.findViewHolderForAdapterPosition(pos)?.itemView
        if (itemView != null) {
            itemView.requestFocus()
            return
        }
        // An off-screen row has no view holder yet: scroll first, then focus it after the next
        // layout.
        rv.scrollToPosition(pos)
        rv.post { rv.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus() }
    }

    override fun onBackPressed() {
        val focused = currentFocus
        val catRv = categoryList

        // TV: channel list or search row focused → return focus to category panel before exiting
        if (tvLayout && catRv != null && focused != null &&
            (focused.isDescendantOf(channelList) ||
             focused.id == R.id.searchInput ||
             focused.id == R.id.backButton)) {
            focusSelectedCategory()
            return
        }

        // TV: nothing focused → focus category panel and consume this first back press
        if (tvLayout && catRv != null && focused == null && !backPending) {
            backPending = true
            focusSelectedCategory()
            return
        }
        // Any back press that reaches this point re-arms the two-step behaviour for the next time
        // nothing is focused.
        backPending = false

        // Confirmation "press again to exit" — shared by phone and TV.
        val now = System.currentTimeMillis()
        // Example: presses at 0 ms and 2000 ms exit; presses at 0 ms and 3000 ms show the toast
        // again and restart the window.
        if (now - lastBackPressTime < 2500L) {
            super.onBackPressed()
        } else {
            lastBackPressTime = now
            Toast.makeText(this, R.string.back_press_exit_msg, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate; focusedCategory is not saved and resets to "all".
        outState.putString(KEY_SELECTED, selectedCategory)
        outState.putString(KEY_QUERY, searchQuery)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val catRv = categoryList
        // Only key-down events in the TV layout with a panel are redirected; everything else takes
        // the default path.
        if (tvLayout && catRv != null && event.action == KeyEvent.ACTION_DOWN) {
            val key = event.keyCode
            val isVertical = key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN
            // A pending refresh is applied before any non-vertical move
            val flushed = if (!isVertical && dirty) {
                refreshChannels(keepScroll = false)
                true
            } else false
            val current = currentFocus
            // In RTL layout "forward" is LEFT; mirror directional keys accordingly
            val isRtl = window.decorView.layoutDirection == View.LAYOUT_DIRECTION_RTL
            val forwardKey = if (isRtl) KeyEvent.KEYCODE_DPAD_LEFT else KeyEvent.KEYCODE_DPAD_RIGHT
            val backwardKey = if (isRtl) KeyEvent.KEYCODE_DPAD_RIGHT else KeyEvent.KEYCODE_DPAD_LEFT

            // Backward from the first grid column → return to category panel
            if (current != null && key == backwardKey && current.parent === channelList) {
                val position = channelList.getChildAdapterPosition(current)
                val lm = channelList.layoutManager as GridLayoutManager
                if (position >= 0 && position % lm.spanCount == 0) {
                    focusSelectedCategory()
                    return true
                }
            }

            // Forward from the category panel → jump into the channel grid
            if (current != null && key == forwardKey && current.isDescendantOf(catRv)) {
                // Consumed even with an empty grid, so that focus stays in the panel.
                if (visibleChannels.isEmpty()) return true
                val lm = channelList.layoutManager as GridLayoutManager
                // After a flush the grid was scrolled to the top and the old visible positions are
                // stale, so the target is 0 and the existing view is ignored.
                val targetItem = if (flushed) 0
                    else lm.findFirstCompletelyVisibleItemPosition().takeIf { it >= 0 } ?: 0
                val itemView = if (flushed) null
                    else channelList.findViewHolderForAdapterPosition(targetItem)?.itemView
                if (itemView != null) { itemView.requestFocus(); return true }
                channelList.scrollToPosition(targetItem)
                channelList.post {
                    channelList.findViewHolderForAdapterPosition(targetItem)?.itemView?.requestFocus()
                }
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /* ── Category management ─────────────────────────────────────────────────── */
    fun rebuildCategories() {
        // The device's country as a display name, matched against the same display names used as
        // sort keys below.
        val preferredCountry: String = ChannelStore.countryDisplayName(LocaleHelper.deviceCountry.value)
        val byCountry = ChannelStore.groupChannelsByCountry()
        favoriteIds = ChannelStore.getFavorites(this)
        val items = ArrayList<Scope>(byCountry.size + 2)
        val allLabel = "🌐  " + getString(R.string.all_channels)
        // Counts come from ChannelStore.visibleChannels, the same list refreshChannels filters.
        items += Scope(ChannelStore.visibleChannels.size, "all", allLabel)
        val favLabel = "⭐  " + getString(R.string.favorites_category)
        val favCount = ChannelStore.visibleChannels.count { it.channelId in favoriteIds }
        items += Scope(favCount, "favorites", favLabel)

        val collator = Collator.getInstance(Locale.getDefault())
        // Each Scope is paired with its display name, which is the key the sort below uses.
        val namedItems = byCountry.entries
            .map { entry ->
                val key   = entry.key
                val label = ChannelStore.countryFlagEmoji(entry.key) + "  " + ChannelStore.countryDisplayName(entry.key)
                val item  = Scope(entry.value.size, key, label)
                item to ChannelStore.countryDisplayName(entry.key)
            }
        // The device's own country comes first, the rest in collation order
        val nameComparator = Comparator<String> { a, b ->
            when {
                a == b -> 0
                a == preferredCountry -> -1
                b == preferredCountry -> 1
                else -> collator.compare(a, b)
            }
        }
        namedItems
            .sortedWith(compareBy(nameComparator) { it.second })
            .forEach { (item, _) -> items += item }
        categories = items
        // A full refresh is needed because the whole list was replaced.
        categoryAdapter.notifyDataSetChanged()
    }

    /**
     * Only the highlight moves: isSelected is flipped on the rows for the old and new key that are
     * currently bound, and rows not laid out are not touched here.
     */
    fun selectCategory(key: String) {
        if (focusedCategory == key) return
        val previousIndex = categories.indexOfFirst { it.key == focusedCategory }
        val newIndex      = categories.indexOfFirst { it.key == key }
        // Updated even without a panel, so that categoryButton text follows it.
        focusedCategory = key
        val rv = categoryList ?: return
        if (previousIndex >= 0) {
            rv.findViewHolderForAdapterPosition(previousIndex)?.itemView?.isSelected = false
        }
        if (newIndex >= 0) {
            rv.findViewHolderForAdapterPosition(newIndex)?.itemView?.isSelected = true
        }
    }

    fun setCategory(key: String) {
        selectedCategory = key
        // With a query active, this path only clears the search field and makes no direct call to
        // refreshChannels.
        if (searchQuery.isNotEmpty()) findViewById<EditText>(R.id.searchInput).setText("")
        else refreshChannels(keepScroll = false)
    }

    /**
     * Two modes: with a query, channels whose search key contains the normalised query; without
     * one, the selected category's channels.
     */
    fun refreshChannels(keepScroll: Boolean) {
        mainHandler.removeCallbacks(categoryRefreshTask)
        dirty = false
        // Refresh favoriteIds so favorites category count / filter stay accurate
        favoriteIds = ChannelStore.getFavorites(this)
        val source = ChannelStore.visibleChannels
        val query  = searchQuery
        if (query.isNotEmpty()) {
            // The whole normalised query is matched as one substring, not word by word.
            val tokens   = ChannelStore.normalizeText(query)
            if (lastSource !== source) {
                val labelCache = HashMap<String, String>()
                searchKeys = Array(source.size) { i ->
                    val ch = source[i]
                    ChannelStore.normalizeText(ch.channelName) + "\n" +
                        labelCache.getOrPut(ch.country) { buildCountryLabel(ch.country) }
                }
                lastSource = source
            }
            val keys = searchKeys
            // Countries whose own label contains the query; their channels are listed first.
            val matchingCats = categories
                .filter { it.key != "all" && it.key != "favorites" && buildCountryLabel(it.key).contains(tokens) }
                .map { it.key }
                .toHashSet()
            val expanded = ArrayList<Channel>()
            val regular  = ArrayList<Channel>()
            // Example: for a query matching a country's label, every channel of that country
            // matches through its key and goes into expanded; channels elsewhere whose names match
            // follow in source order.
            for (i in source.indices) {
                if (keys[i].contains(tokens)) {
                    (if (source[i].country in matchingCats) expanded else regular).add(source[i])
                }
            }
            expanded += regular
            visibleChannels = expanded
            // When all results share one country, that country is highlighted and, if it matched
            // by label, it also becomes selectedCategory; mixed or empty results highlight "all".
            val firstCountry = expanded.firstOrNull()?.country
                ?.takeIf { c -> expanded.all { it.country == c } }
            if (firstCountry != null) {
                if (firstCountry in matchingCats) selectedCategory = firstCountry
                selectCategory(firstCountry)
            } else {
                selectCategory("all")
            }
            // Keep the highlighted category in view unless the panel itself has focus
            val catRv = categoryList
            if (catRv != null) {
                // Any failed lookup gives null, and a panel in the middle of layout is left alone.
                val catIdx = categories.indexOfFirst { it.key == focusedCategory }.takeIf { it >= 0 }
                if (catIdx != null && !catRv.isComputingLayout) {
                    val current = currentFocus
                    if (current == null || !current.isDescendantOf(catRv))
                        catRv.scrollToPosition(catIdx)
                }
            }
        } else {
            visibleChannels = when (val cat = selectedCategory) {
                "all"       -> source
                "favorites" -> source.filter { it.channelId in favoriteIds }
                else        -> ChannelStore.groupChannelsByCountry()[cat].orEmpty()
            }
            selectCategory(selectedCategory)
        }
        // True for a search, "all" or "favorites"; false only for a single country with no query.
        hasFilter = searchQuery.isNotEmpty() || selectedCategory == "all" || selectedCategory == "favorites"
        val title = if (searchQuery.isEmpty()) categories.firstOrNull { it.key == selectedCategory }?.title.orEmpty()
                    else "\"$searchQuery\""
        heading.setText("$title  ·  ${getString(R.string.channels_count, visibleChannels.size)}")
        empty.isVisible = visibleChannels.isEmpty()
        // Favorites get their own empty-state text
        if (visibleChannels.isEmpty() && selectedCategory == "favorites" && searchQuery.isEmpty()) {
            empty.setText(R.string.no_favorites_yet)
        } else {
            empty.setText(R.string.no_channels_found)
        }
        // The button shows the highlighted category, which can differ from the filtered one during
        // a search.
        categoryButton?.text = (categories.firstOrNull { it.key == focusedCategory }?.title.orEmpty()) + "   ▾"
        channelAdapter.notifyDataSetChanged()
        // Without keepScroll the grid jumps back to the first channel.
        if (!keepScroll) {
            channelList.scrollToPosition(0)
        }
    }

    /** Index-aligned search keys for [source]: normalised name and country label; safe off the main thread. */
    fun buildSearchKeys(source: List<Channel>): Array<String> {
        // The cache is local to each call, so each country label is built once per call; the keys
        // match those that refreshChannels builds inline.
        val labelCache = HashMap<String, String>()
        return Array(source.size) { i ->
            val ch = source[i]
            ChannelStore.normalizeText(ch.channelName) + "\n" +
                labelCache.getOrPut(ch.country) { buildCountryLabel(ch.country) }
        }
    }

    fun buildCountryLabel(code: String): String {
        // Locale expects ISO "GB" rather than "UK"; the English country name is appended so
        // English queries match in any UI language.
        val engName = Locale("", if (code.equals("UK", ignoreCase = true)) "GB" else code)
            .getDisplayCountry(Locale.ENGLISH)
        // UK and GB get extra fixed alias words in the label so that those words also match in
        // search.
        val seo = if (code.equals("UK", ignoreCase = true) || code.equals("GB", ignoreCase = true))
            " | ingiltere | britanya | england | uk"
        else ""
        // Example: code "DE" gives the normalised form of the local display name, " | ", and the
        // English name Germany.
        return ChannelStore.normalizeText(
            "${ChannelStore.countryDisplayName(code)} | $engName$seo"
        )
    }

    /** True if this view is [ancestor] or lies anywhere inside it. */
    @JvmName("isInside")
    fun View.isDescendantOf(ancestor: RecyclerView): Boolean {
        // The walk stops when a parent is not a View, which happens at the top of the hierarchy.
        var view: View? = this
        while (view != null) {
            if (view === ancestor) return true
            view = view.parent as? View
        }
        return false
    }

    override fun onStart() {
        super.onStart()
        // Paired with onActivityStopped in onStop.
        UpdateManager.startedActivities++
    }

    override fun onStop() {
        super.onStop()
        UpdateManager.onActivityStopped(this)
    }

    /**
     * Wraps the base context so that resources use the saved language from the start.
     */
    override fun attachBaseContext(base: Context) = super.attachBaseContext(LocaleHelper.wrapContext(base))

    companion object {
        const val KEY_SELECTED = "selected"
        const val KEY_QUERY = "query"

        /** The same walk for Java callers (GlobalFocusListener). */
        @JvmStatic
        fun isDescendantOf(view: View, ancestor: RecyclerView): Boolean {
            var v: View? = view
            // The loop stops at the ancestor or at the first parent that is not a View; v is
            // non-null only in the first case.
            while (v != null && v !== ancestor) v = v.parent as? View
            return v != null
        }
    }
}
