/*
 * Debounces search input: the trimmed text becomes searchQuery. An empty query refreshes the
 * channel list at once; otherwise updateTask runs 180 ms after the latest edit.
 */
package app.tordavio.ui;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

import app.tordavio.MainActivity;

public final class SearchTextWatcher implements TextWatcher {

    public final MainActivity activity;
    public SearchTextWatcher(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        String string;
        MainActivity mainActivity = this.activity;
        String query = "";
        // A null editable or text gives an empty query, which triggers the immediate refresh.
        if (editable == null || (string = editable.toString()) == null) {
            query = "";
        } else {
            String trimmed = kotlin.text.StringsKt.trim((CharSequence) string).toString();
            if (trimmed != null) {
                query = trimmed;
            }
        }
        mainActivity.searchQuery = query;
        Handler handler = this.activity.mainHandler;
        MainTaskRunnable mainTaskRunnable = this.activity.updateTask;
        // Cancelling happens for empty queries too, so a delayed run from earlier typing cannot
        // follow the immediate refresh.
        handler.removeCallbacks(mainTaskRunnable);
        if (this.activity.searchQuery.length() == 0) {
            this.activity.refreshChannels(false);
        } else {
            handler.postDelayed(mainTaskRunnable, 180L);
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // Only afterTextChanged acts on edits.
        return;
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        return;
    }
}
