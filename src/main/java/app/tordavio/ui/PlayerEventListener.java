/*
 * Reacts to player events on behalf of PlayerActivity. When playback becomes ready on a fallback
 * source, the URL that worked is moved to the front of that channel's URL list in ChannelStore. On
 * an error, it advances sourceIndex and prepares again until the channel's URLs run out. At that
 * point, if the network looks usable, the channel is added to the down_ids preference and the
 * visible list is filtered again. The activity then shows a no-working-source message. The
 * remaining callbacks do nothing.
 */
package app.tordavio.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.tordavio.PlayerActivity;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import java.util.Collections;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class PlayerEventListener implements Player.Listener {
    public final PlayerActivity activity;

    public PlayerEventListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPlaybackStateChanged(int playbackState) {
        // The loading view is shown only while buffering and is hidden for every other state.
        View view = activity.progressBar;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("loading");
            throw null;
        }
        view.setVisibility(playbackState == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
        if (playbackState != Player.STATE_READY) {
            return;
        }
        PlayerActivity activity = this.activity;
        // Index 0 is already the first URL, so only a later source that succeeded needs moving.
        if (activity.sourceIndex <= 0) {
            return;
        }
        ChannelStore store = ChannelStore.INSTANCE;
        String id = activity.currentChannel().channelId;
        String workingUrl = (String) this.activity.currentChannel().urls.get(this.activity.sourceIndex);
        // Move the URL that played to the front of the channel's URL list
        synchronized (store) {
            // Locks the same ChannelStore instance that onPlayerError locks, so their
            // read-modify-write steps on the channel lists do not interleave.
            Intrinsics.checkNotNullParameter(id, "id");
            Intrinsics.checkNotNullParameter(workingUrl, "working");
            // Linear search by id for the channel's position in allChannels. The result is -1 when
            // the channel is no longer there, and then nothing changes.
            Iterator iterator = ChannelStore.allChannels.iterator();
            int index = 0;
            while (true) {
                if (!iterator.hasNext()) {
                    index = -1;
                    break;
                }
                if (Intrinsics.areEqual(((Channel) iterator.next()).channelId, id)) {
                    break;
                }
                index++;
            }
            if (index >= 0) {
                List urls = ((Channel) ChannelStore.allChannels.get(index)).urls;
                Intrinsics.checkNotNullParameter(urls, "<this>");
                // Nothing is written when the working URL is already first.
                if (!Intrinsics.areEqual(urls.isEmpty() ? null : urls.get(0), workingUrl)) {
                    Channel channel = (Channel) ChannelStore.allChannels.get(index);
                    // Builds new lists rather than editing the old ones in place.
                    ArrayList updated = new ArrayList<>(ChannelStore.allChannels);
                    List first = CollectionsKt.listOf(workingUrl);
                    Iterable oldUrls = channel.urls;
                    ArrayList others = new ArrayList<>();
                    // Example: urls [a, b, c] with c working become [c, a, b]; every copy of the
                    // working URL is dropped from the rest.
                    for (Object url : oldUrls) {
                        if (!Intrinsics.areEqual((String) url, workingUrl)) {
                            others.add(url);
                        }
                    }
                    updated.set(index, Channel.copy(channel, CollectionsKt.plus(first, (Iterable) others), null, 95));
                    ChannelStore.allChannels = updated;
                    Iterable visible = ChannelStore.visibleChannels;
                    // visibleChannels is rebuilt in the same order with the updated channel
                    // swapped in by id. It is not filtered again, and the new list makes
                    // groupChannelsByCountry regroup.
                    ArrayList replaced = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(visible, 10));
                    for (Channel item : (Iterable<Channel>) visible) {
                        if (Intrinsics.areEqual(item.channelId, id)) {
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
    public final void onPlayerError(PlaybackException error) {
        Intrinsics.checkNotNullParameter(error, "error");
        PlayerActivity activity = this.activity;
        // Example: with 3 URLs and sourceIndex 1, the next error tries index 2. An error at index
        // 2 falls through to the failure path.
        if (activity.sourceIndex + 1 < activity.currentChannel().urls.size()) {
            activity.sourceIndex++;
            Toast.makeText(activity, app.tordavio.R.string.trying_next_source, Toast.LENGTH_SHORT).show();
            // Returns right after preparing again, so the failure message appears only after the
            // last URL fails.
            activity.prepareMedia();
            return;
        }
        Object systemService = activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityManager cm = systemService instanceof ConnectivityManager ? (ConnectivityManager) systemService : null;
        // Without a connectivity service the failure is blamed on the channel
        boolean hasInternet = cm == null;
        if (cm != null) {
            Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork != null) {
                NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(activeNetwork);
                // Internet and validated must both hold before the failure is blamed on the
                // channel rather than the connection.
                if (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    hasInternet = true;
                }
            }
        }
        // With no usable network, the channel is not marked down, since the connection may be at
        // fault. The message below is shown either way.
        if (hasInternet) {
            ChannelStore store = ChannelStore.INSTANCE;
            PlayerActivity current = this.activity;
            String id = current.currentChannel().channelId;
            // Remember the channel as down and refresh the visible list
            synchronized (store) {
                Intrinsics.checkNotNullParameter(id, "id");
                Set empty = Collections.emptySet();
                Set stored = ChannelStore.getPrefs(current).getStringSet("down_ids", empty);
                HashSet downIds = new HashSet(stored != null ? stored : empty);
                // add returns false for an id already stored, which skips both the write and the
                // new filter pass.
                if (downIds.add(id)) {
                    ChannelStore.getPrefs(current).edit().putStringSet("down_ids", downIds).apply();
                    // Filtering again hides this channel unless it is a favorite.
                    ChannelStore.filterVisibleChannels(current, ChannelStore.allChannels);
                }
            }
        }
        TextView textView = activity.statusView;
        // statusView must be set up by the activity before any error arrives, or this throws.
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("statusView");
            throw null;
        }
        textView.setText(activity.getString(app.tordavio.R.string.player_no_working));
        this.activity.showOverlay(true);
    }

    /**
     * The remaining callbacks override Player.Listener defaults and are intentionally empty.
     */
    @Override
    public final void onMetadata(Metadata metadata) {
    }

    @Override
    public final void onPlayerErrorChanged(PlaybackException error) {
    }

    @Override
    public final void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
    }

    @Override
    public final void onDeviceVolumeChanged(int volume, boolean muted) {
    }

    @Override
    public final void onTracksChanged(Tracks tracks) {
    }

    @Override
    public final void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
    }

    @Override
    public final void onIsLoadingChanged(boolean isLoading) {
    }

    @Override
    public final void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public final void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
    }

    @Override
    public final void onAudioSessionIdChanged(int audioSessionId) {
    }

    @Override
    public final void onVideoSizeChanged(VideoSize videoSize) {
    }

    @Override
    public final void onMediaItemTransition(MediaItem mediaItem, int reason) {
    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
    }

    @Override
    public final void onSurfaceSizeChanged(int width, int height) {
    }

    @Override
    public final void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
    }

    @Override
    public final void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
    }

    @Override
    public final void onDeviceInfoChanged(DeviceInfo deviceInfo) {
    }

    @Override
    public final void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public final void onRenderedFirstFrame() {
    }

    @Override
    public final void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
    }

    @Override
    public final void onAudioAttributesChanged(AudioAttributes audioAttributes) {
    }

    @Override
    public final void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public final void onCues(List cues) {
    }

    @Override
    public final void onCues(CueGroup cueGroup) {
    }
}
