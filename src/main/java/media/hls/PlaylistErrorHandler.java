package media.hls;

import util.Values;

import network.Entitlement;

import loading.ApiResponse;

import policy.ExclusionDecision;

import android.net.Uri;
import android.os.SystemClock;

import java.io.IOException;
import java.util.List;

public final class PlaylistErrorHandler implements LoadErrorHandler {
    public final ResetTask tracker;

    public PlaylistErrorHandler(ResetTask tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void release() {
        // Once removed, this handler no longer receives playlist errors.
        this.tracker.listeners.remove(this);
    }

    @Override
    public final boolean onPlaylistError(Uri uri, ApiResponse response, boolean forced) {
        ExclusionDecision decision = null;
        ResetTask resetTask = this.tracker;
        // While a load is pending, no track is excluded.
        if (resetTask.pendingLoad != null) {
            return false;
        }
        long now = SystemClock.elapsedRealtime();
        List list = resetTask.playlist.items;
        int valueCount = Values.count;
        int excludedCount = 0;
        // Counts tracks whose exclusion has not yet expired.
        for (int index = 0; index < list.size(); index++) {
            SettingsStore state = (SettingsStore) resetTask.trackStates.get(((ChannelRepository) list.get(index)).uri);
            if (state != null && now < state.excludeUntil) {
                excludedCount++;
            }
        }
        // Exclusion needs at least one other usable track besides the failing one. With 3 tracks
        // and 1 excluded, 2 remain and exclusion is allowed. With 2 tracks and 1 excluded, it is
        // not.
        boolean hasOtherTracks = list.size() - excludedCount > 1;
        resetTask.loadErrorPolicy.getClass();
        IOException error = (IOException) response.error;
        int responseCode;
        if ((error instanceof Entitlement) && ((responseCode = ((Entitlement) error).responseCode) == 403 || responseCode == 404 || responseCode == 410 || responseCode == 416 || responseCode == 500 || responseCode == 503)) {
            // Only these HTTP codes exclude the track, each time for 60000 ms (one minute).
            decision = hasOtherTracks ? new ExclusionDecision(2, 60000L) : null;
        }
        if (decision == null || decision.type != 2) {
            return false;
        }
        SettingsStore failedState = (SettingsStore) resetTask.trackStates.get(uri);
        if (failedState == null) {
            return false;
        }
        SettingsStore.exclude(failedState, decision.durationMs);
        // This is false on every path, including after an exclusion.
        return false;
    }
}
