/*
 * A long press on a channel tile toggles that channel's favourite state and refreshes what the
 * host shows from it.
 */
package app.tordavio.ui;

import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.tordavio.MainActivity;

public final class ItemLongClickListener implements View.OnLongClickListener {

    public final ScopeViewHolder holder;
    public final MainActivity host;
    public final ChannelAdapter adapter;

    public ItemLongClickListener(ScopeViewHolder holder, MainActivity host, ChannelAdapter adapter) {
        this.holder = holder;
        this.host = host;
        this.adapter = adapter;
    }

    @Override
    public final boolean onLongClick(View v) {
        RecyclerView.ViewHolder holder = this.holder;
        MainActivity host = this.host;
        int pos = holder.getBindingAdapterPosition();
        // Checks that the bound position is valid and still in range before indexing
        // visibleChannels.
        if (pos >= 0 && pos < host.visibleChannels.size()) {
            boolean nowFav = ChannelStore.toggleFavorite(host, host.visibleChannels.get(pos).channelId);
            Toast.makeText(host, nowFav ? 2131755035 : 2131755214, Toast.LENGTH_SHORT).show();
            // Records the current store revision and reloads the favourites, then rebinds this
            // tile so its star updates and rebuilds the categories.
            host.lastVersion = ChannelStore.revision;
            host.favoriteIds = ChannelStore.getFavorites(host);
            this.adapter.notifyItemChanged(pos);
            host.rebuildCategories();
        }
        // Returning true consumes the long press, so the click listener does not also fire.
        return true;
    }
}
