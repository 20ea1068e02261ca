/*
 * Focuses the item at a given adapter position in a RecyclerView. When that position has no
 * laid-out view holder, it focuses the list itself instead. Both kinds follow the same steps; the
 * kind only selects the branch.
 */
package app.tordavio.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class ScrollFocusRunnable implements Runnable {

    public final int kind;
    public final RecyclerView list;
    public final int position;

    public ScrollFocusRunnable(RecyclerView target, int idx, int kind) {
        this.kind = kind;
        this.list = target;
        this.position = idx;
    }

    @Override
    public final void run() {
        int idx = this.position;
        RecyclerView list = this.list;
        switch (this.kind) {
            case 0: {
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(idx);
                if (holder != null) {
                    View entry = holder.itemView;
                    if (entry != null) {
                        entry.requestFocus();
                        return;
                    }
                }
                // Focusing the list keeps focus inside it when the item is off screen.
                list.requestFocus();
                return;
            }
            default: {
                RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(idx);
                if (row != null) {
                    View entry = row.itemView;
                    if (entry != null) {
                        entry.requestFocus();
                        return;
                    }
                }
                list.requestFocus();
                return;
            }
        }
    }
}
