/*
 * Click handler whose behaviour depends on kind: 0 opens playback for a channel tile, 1 selects a
 * category row, and any other kind passes an address built from the saved language to a callback.
 * target holds the ScopeViewHolder, the Scope or the Function1 respectively, and owner must be the
 * matching activity, because each branch casts both.
 */
package app.tordavio.ui;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.tordavio.MainActivity;
import app.tordavio.PlayerActivity;
import app.tordavio.SettingsActivity;

import java.util.List;
import java.util.Objects;

public final class ItemClickListener implements View.OnClickListener {

    public final int kind;
    public final AppCompatActivity owner;
    public final Object target;

    public ItemClickListener(MainActivity host, Scope scope) {
        // This constructor always builds the category-row kind.
        this.kind = 1;
        this.owner = host;
        this.target = scope;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0: {
                RecyclerView.ViewHolder holder = (ScopeViewHolder) this.target;
                MainActivity host = (MainActivity) this.owner;
                int pos = holder.getBindingAdapterPosition();
                // The bound position is -1 when the holder is not bound to data and can be out of
                // date after list changes, so it is checked against the current list size.
                if (pos >= 0 && pos < host.visibleChannels.size()) {
                    List filtered = host.visibleChannels;
                    LicenseManager gate = LicenseManager.instance;
                    LicenseManager.init(host);
                    // Playback starts only when isActive returns true.
                    if (!gate.isActive()) {
                        util.ActivityHelper.openLockScreen(host);
                    } else {
                        // The player reads the channel list from a static field and the index from
                        // the intent extra, so both are set before the activity starts.
                        PlayerActivity.channels = filtered;
                        host.startActivity(new Intent(host, PlayerActivity.class).putExtra("index", pos));
                    }
                }
                return;
            }
            case 1: {
                MainActivity host = (MainActivity) this.owner;
                Scope scope = (Scope) this.target;
                String prior = host.selectedCategory;
                String choice = scope.key;
                // The category is applied again even when it is unchanged, as long as a search
                // query is present.
                if (!Objects.equals(prior, choice) || host.searchQuery.length() > 0) {
                    host.setCategory(choice);
                }
                // In the TV layout, focus moves from the category row to the channel list.
                if (host.tvLayout) {
                    host.channelList.requestFocus();
                }
                return;
            }
            default: {
                kotlin.jvm.functions.Function1 callback = (kotlin.jvm.functions.Function1) this.target;
                SettingsActivity page = (SettingsActivity) this.owner;
                // The saved UI language is appended as the value of the lang query parameter.
                callback.invoke("https://vendor.example/tordavio/?lang=".concat(LocaleHelper.getSavedLanguage(page)));
                return;
            }
        }
    }

    public ItemClickListener(Object target, AppCompatActivity owner, int kind) {
        this.kind = kind;
        this.target = target;
        this.owner = owner;
    }
}
