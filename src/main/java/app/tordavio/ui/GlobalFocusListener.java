/*
 * Watches focus moves across the window and sets host.restoreScroll when focus lands in the
 * category list. The flag is true if focus came from outside the list or from no view, and false
 * if it moved within the list. Moves that end outside the list leave it unchanged.
 */
package app.tordavio.ui;

import android.view.View;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

import app.tordavio.MainActivity;

public final class GlobalFocusListener implements ViewTreeObserver.OnGlobalFocusChangeListener {

    public final MainActivity host;

    public GlobalFocusListener(MainActivity host) {
        this.host = host;
    }

    @Override
    public final void onGlobalFocusChanged(View oldFocus, View newFocus) {
        MainActivity host = this.host;
        RecyclerView list = host.categoryList;
        if (list != null && newFocus != null && MainActivity.isDescendantOf(newFocus, list)) {
            host.restoreScroll = oldFocus == null || !MainActivity.isDescendantOf(oldFocus, list);
        }
    }
}
