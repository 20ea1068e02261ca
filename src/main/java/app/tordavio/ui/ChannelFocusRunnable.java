/*
 * Moves focus to the item at a given adapter position in the host's channel list.
 * findViewHolderForAdapterPosition returns null for a position that is not laid out, and the two
 * kinds differ only in how they handle that case. Kind 0 then leaves focus where it is, while any
 * other kind focuses the list itself.
 */
package app.tordavio.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.tordavio.MainActivity;

public final class ChannelFocusRunnable implements Runnable {

    public final int kind;
    public final MainActivity owner;
    public final int position;

    public ChannelFocusRunnable(MainActivity host, int idx, int kind) {
        this.kind = kind;
        this.owner = host;
        this.position = idx;
    }

    @Override
    public final void run() {
        int idx = this.position;
        MainActivity owner = this.owner;
        switch (this.kind) {
            case 0: {
                RecyclerView list = owner.channelList;
                // For kind 0, focus stays unchanged when the position has no view holder.
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(idx);
                if (holder != null) {
                    View target = holder.itemView;
                    if (target != null) {
                        target.requestFocus();
                    }
                }
                return;
            }
            default: {
                RecyclerView channels = owner.channelList;
                RecyclerView.ViewHolder row = channels.findViewHolderForAdapterPosition(idx);
                View target;
                // Fall back to the list itself when the row is not laid out
                if (row == null || (target = row.itemView) == null) {
                    target = owner.channelList;
                }
                target.requestFocus();
                return;
            }
        }
    }
}
