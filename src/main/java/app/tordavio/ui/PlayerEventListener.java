package app.tordavio.ui;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.tordavio.PlayerActivity;

import P.G_2;
import P.J_2;
import P.L_2;
import P.P_2;
import P.Q_2;
import P.S_2;
import P.T_2;
import P.U_2;
import P.f0;
import P.h0_2;
import P.k0_2;
import R.c;
import W.l_2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Reacts to player events for the playback screen. Only the state change and error callbacks do
 * any work.
 */
public final class PlayerEventListener implements T_2 {
    public final PlayerActivity activity;

    public PlayerEventListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void d(int playbackState) {
        // The loading view is shown only while the state is 2 and is hidden for every other state.
        View view = activity.progressBar;
        if (view == null) {
            C1.d_2.h("loading");
            throw null;
        }
        view.setVisibility(playbackState == 2 ? View.VISIBLE : View.GONE);
        if (playbackState != 3) {
            return;
        }
        PlayerActivity activity = this.activity;
        // Index 0 means the first URL played, so there is nothing to move to the front.
        if (activity.sourceIndex <= 0) {
            return;
        }
        ChannelStore store = ChannelStore.INSTANCE;
        String id = activity.currentChannel().channelId;
        String workingUrl = (String) this.activity.currentChannel().urls.get(this.activity.sourceIndex);
        // Move the URL that played to the front of the channel's URL list
        synchronized (store) {
            C1.d_2.e("id", id);
            C1.d_2.e("working", workingUrl);
            Iterator iterator = ChannelStore.allChannels.iterator();
            int index = 0;
            while (true) {
                if (!iterator.hasNext()) {
                    index = -1;
                    break;
                }
                if (C1.d_2.a(((Channel) iterator.next()).channelId, id)) {
                    break;
                }
                index++;
            }
            if (index >= 0) {
                List urls = ((Channel) ChannelStore.allChannels.get(index)).urls;
                C1.d_2.e("<this>", urls);
                // The store is rewritten only when the working URL is not already first. An empty
                // list counts as having no first URL.
                if (!C1.d_2.a(urls.isEmpty() ? null : urls.get(0), workingUrl)) {
                    Channel channel = (Channel) ChannelStore.allChannels.get(index);
                    // The store's lists are replaced with new copies and never changed in place.
                    // Readers holding the old list keep a consistent snapshot.
                    ArrayList updated = new ArrayList<>(ChannelStore.allChannels);
                    List first = P1.l_2.y(workingUrl);
                    Iterable oldUrls = channel.urls;
                    ArrayList others = new ArrayList<>();
                    for (Object url : oldUrls) {
                        if (!C1.d_2.a((String) url, workingUrl)) {
                            others.add(url);
                        }
                    }
                    // The working URL goes first and the rest keep their order, with any
                    // duplicates of it dropped. For example, [a, b, c] with c working becomes [c,
                    // a, b].
                    updated.set(index, Channel.copy(channel, r1.g.a0(first, others), null, 95));
                    ChannelStore.allChannels = updated;
                    // The visible list is rebuilt in the same order, swapping in the updated
                    // channel. Its identity changes, so groupChannelsByCountry regroups on its
                    // next call.
                    Iterable visible = ChannelStore.visibleChannels;
                    ArrayList replaced = new ArrayList<>(r1.i_2.U(visible, 10));
                    for (Channel item : (Iterable<Channel>) visible) {
                        if (C1.d_2.a(item.channelId, id)) {
                            item = (Channel) updated.get(index);
                        }
                        replaced.add(item);
                    }
                    ChannelStore.visibleChannels = replaced;
                }
            }
        }
    }

    @Override
    public final void y(l_2 error) {
        C1.d_2.e("error", error);
        PlayerActivity activity = this.activity;
        // Falls back to the next URL while one remains. The index is raised before prepareMedia so
        // that the next URL is the one played.
        if (activity.sourceIndex + 1 < activity.currentChannel().urls.size()) {
            PlayerActivity activity2 = this.activity;
            activity2.sourceIndex++;
            Toast.makeText(activity2, app.tordavio.R.string.trying_next_source, Toast.LENGTH_SHORT).show();
            activity2.prepareMedia();
            return;
        }
        // Every source has failed. From here on the no-source message is always shown.
        Object systemService = activity.getSystemService("connectivity");
        ConnectivityManager cm = systemService instanceof ConnectivityManager ? (ConnectivityManager) systemService : null;
        // Without a connectivity service the failure is blamed on the channel
        boolean hasInternet = cm == null;
        if (cm != null) {
            Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork != null) {
                NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(activeNetwork);
                // Capabilities 12 and 16 are internet and validated. Both must hold before the
                // failure is blamed on the channel rather than the connection.
                if (networkCapabilities != null && networkCapabilities.hasCapability(12) && networkCapabilities.hasCapability(16)) {
                    hasInternet = true;
                }
            }
        }
        if (hasInternet) {
            ChannelStore store = ChannelStore.INSTANCE;
            PlayerActivity current = this.activity;
            String id = current.currentChannel().channelId;
            // Remember the channel as down and refresh the visible list
            synchronized (store) {
                C1.d_2.e("id", id);
                Set empty = r1.q_2.a;
                Set stored = ChannelStore.getPrefs(current).getStringSet("down_ids", empty);
                // A copy is made because the set returned by SharedPreferences must not be
                // modified.
                HashSet downIds = new HashSet(stored != null ? stored : empty);
                // When the id is already marked down, the write and the refiltering are both
                // skipped.
                if (downIds.add(id)) {
                    ChannelStore.getPrefs(current).edit().putStringSet("down_ids", downIds).apply();
                    // This recomputes the visible channels from the full list, which hides the
                    // channel unless it is a favorite.
                    ChannelStore.filterVisibleChannels(current, ChannelStore.allChannels);
                }
            }
        }
        TextView textView = activity.statusView;
        if (textView == null) {
            C1.d_2.h("statusView");
            throw null;
        }
        textView.setText(activity.getString(app.tordavio.R.string.player_no_working));
        this.activity.showOverlay(true);
    }

    /**
     * The remaining callbacks are required by the interface and are intentionally empty.
     */
    @Override
    public final void C(L_2 mediaMetadata) {
    }

    @Override
    public final void D(l_2 error) {
    }

    @Override
    public final void a(int value) {
    }

    @Override
    public final void E(int value, boolean flag) {
    }

    @Override
    public final void H(h0_2 mediaItem) {
    }

    @Override
    public final void K(J_2 playbackParameters) {
    }

    @Override
    public final void L(boolean enabled) {
    }

    @Override
    public final void e(int value) {
    }

    @Override
    public final void b(int reason, U_2 oldPosition, U_2 newPosition) {
    }

    @Override
    public final void n(int value) {
    }

    @Override
    public final void h(k0_2 videoSize) {
    }

    @Override
    public final void i(G_2 timeline, int reason) {
    }

    @Override
    public final void l(boolean isLoading) {
    }

    @Override
    public final void m(int width, int height) {
    }

    @Override
    public final void G(int value, boolean flag) {
    }

    @Override
    public final void o(S_2 trackSelection) {
    }

    @Override
    public final void r(f0 deviceInfo) {
    }

    @Override
    public final void s(boolean enabled) {
    }

    @Override
    public final void t() {
    }

    @Override
    public final void u(boolean enabled) {
    }

    @Override
    public final void w(P_2 audioAttributes) {
    }

    @Override
    public final void x(Q_2 cueGroup) {
    }

    @Override
    public final void A(List list) {
    }

    @Override
    public final void z(c effect) {
    }
}
