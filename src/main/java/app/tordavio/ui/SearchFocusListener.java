/*
 * Reacts when a category entry gains focus in the main activity. It does nothing while the channel
 * list is computing its layout or when that category is already the focused one. With
 * restoreScroll set it refocuses the selected category instead. Otherwise it records the
 * selection. With a search query present it only clears the search field; without one, it updates
 * the heading and refreshes the channels, delaying the refresh when focus moves quickly.
 */
package app.tordavio.ui;

import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.tordavio.MainActivity;
import app.tordavio.R;
import kotlin.jvm.internal.Intrinsics;

public final class SearchFocusListener implements View.OnFocusChangeListener {

    public final MainActivity activity;

    public final Scope filter;
    public SearchFocusListener(MainActivity mainActivity, Scope scope) {
        this.activity = mainActivity;
        this.filter = scope;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        final MainActivity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Scope scope = this.filter;
        Intrinsics.checkNotNullParameter(scope, "$scope");
        if (hasFocus) {
            RecyclerView recyclerView = activity.channelList;
            if (recyclerView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("channelList");
                throw null;
            }
            // Focus events that arrive during layout computation are dropped.
            if (recyclerView.isComputingLayout()) {
                return;
            }
            if (Intrinsics.areEqual(scope.key, activity.focusedCategory)) {
                return;
            }
            if (activity.restoreScroll) {
                activity.focusSelectedCategory();
            } else {
                String str = scope.key;
                activity.selectedCategory = str;
                // With an active search the field is cleared and nothing else is done in this
                // call.
                if (activity.searchQuery.length() > 0) {
                    ((EditText) activity.findViewById(R.id.searchInput)).setText("");
                } else {
                    activity.selectCategory(str);
                    TextView textView = activity.heading;
                    if (textView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("heading");
                        throw null;
                    }
                    // The heading shows the scope's title and count separated by a middle dot.
                    textView.setText(scope.title + "  \u00b7  " + activity.getString(R.string.n_channels, new Object[]{Integer.valueOf(scope.count)}));
                    // Focus changes in quick succession postpone the refresh
                    long now = SystemClock.uptimeMillis();
                    // Example: focus at 1000 ms and again at 1200 ms gives a gap of 200, under
                    // 300, so the second refresh is postponed to 1340 ms.
                    boolean postpone = now - activity.lastCategoryFocusTime < 300;
                    activity.lastCategoryFocusTime = now;
                    Handler handler = activity.mainHandler;
                    MainTaskRunnable mainTaskRunnable = activity.categoryRefreshTask;
                    // The earlier pending refresh is cancelled first, so in a fast burst only the
                    // last focus change refreshes.
                    handler.removeCallbacks(mainTaskRunnable);
                    if (postpone) {
                        // dirty records that a refresh is still pending.
                        activity.dirty = true;
                        handler.postDelayed(mainTaskRunnable, 140L);
                    } else {
                        activity.refreshChannels(false);
                    }
                }
            }
        }

    }
}
