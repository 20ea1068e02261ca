/*
 * Runs one of three deferred UI jobs selected by type, with inputs kept in four untyped fields
 * whose meaning depends on that type. Type 0 applies a loaded channel list to the main activity,
 * picks and shows a category, and may start a catalog update. Type 1 starts asynchronous license
 * activation whose outcome reaches a result holder and a latch. Type 2 handles a player stream
 * failure: it retries connection errors a few times, otherwise turns off resampling and shows a
 * message for the reason. Any other type does nothing.
 */
package app.tordavio.ui;

import android.content.Context;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.tordavio.MainActivity;
import app.tordavio.PlayerActivity;
import app.tordavio.R;
import app.tordavio.tasks.RetryTask;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.Intrinsics;

public final class DispatchRunnable implements Runnable {

    public final int type;
    public final Object data;
    public final Object key;
    public final Object target;

    public final Object extra;
    /**
     * Stores the string as key and the serializable as data; callers must pick the constructor
     * whose field order matches the case they run.
     */
    public DispatchRunnable(Context context, String str, Serializable serializable, Object obj, int i) {

        this.type = i;
        this.target = context;
        this.key = str;
        this.data = serializable;
        this.extra = obj;
    }

    /**
     * Argument order here is target, data, extra, key, unlike the other constructor.
     */
    public DispatchRunnable(Object obj, Object obj2, Object obj3, Object obj4, int i) {

        this.type = i;
        this.target = obj;
        this.data = obj2;
        this.extra = obj3;
        this.key = obj4;
    }

    @Override
    public final void run() {

        switch (this.type) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.target;
                List list = (List) this.data;
                String[] keys = (String[]) this.extra;
                String category = (String) this.key;
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                Intrinsics.checkNotNullParameter(list, "$list");
                Intrinsics.checkNotNullParameter(keys, "$keys");
                // The activity may have finished while the catalog was loading.
                if (mainActivity.isFinishing() || mainActivity.isDestroyed()) break;
                mainActivity.lastSource = list;
                mainActivity.searchKeys = keys;
                String deviceCountry = (String) LocaleHelper.deviceCountry.getValue();
                Intrinsics.checkNotNullExpressionValue(deviceCountry, "getValue(...)");
                // Keep the requested category when it is built in or still present
                boolean known = false;
                if (category != null) {
                    if (Intrinsics.areEqual(category, "all") || Intrinsics.areEqual(category, "favorites")) {
                        known = true;
                    } else {
                        // A country category counts as known only if at least one visible channel
                        // still has that country.
                        for (Object entry : ChannelStore.visibleChannels) {
                            if (Intrinsics.areEqual(((Channel) entry).country, category)) {
                                known = true;
                                break;
                            }
                        }
                    }
                }
                // An unknown or null category falls back to the device's country when a channel
                // has it, otherwise "all". Example: "FR" is absent, the device country is "DE" and
                // a channel has country "DE", so "DE" is chosen.
                if (!known) {
                    category = "all";
                    for (Object entry : ChannelStore.visibleChannels) {
                        if (Intrinsics.areEqual(((Channel) entry).country, deviceCountry)) {
                            category = deviceCountry;
                            break;
                        }
                    }
                }
                mainActivity.selectedCategory = category;
                mainActivity.rebuildCategories();
                mainActivity.refreshChannels(false);
                // Records the catalog revision that was just shown.
                mainActivity.lastVersion = ChannelStore.revision;
                // Finds the position of the selected category among the rebuilt categories.
                // Example: if it is the third entry, i becomes 2.
                Iterator it = mainActivity.categories.iterator();
                int i = 0;
                while (true) {
                    if (!it.hasNext()) {
                        i = -1;
                        break;
                    }
                    if (Intrinsics.areEqual(((Scope) it.next()).key, mainActivity.selectedCategory)) {
                        break;
                    }
                    i++;
                }
                // If the category is not found the index is -1, and position 0 is used instead.
                if (i < 0) {
                    i = 0;
                }
                RecyclerView recyclerView = mainActivity.categoryList;
                if (recyclerView != null) {
                    // Only positions beyond 6 are scrolled to. On the TV layout, focus is
                    // requested in a later message, after this one.
                    if (i > 6) {
                        recyclerView.scrollToPosition(i);
                    }
                    if (mainActivity.tvLayout) {
                        recyclerView.post(new ScrollFocusRunnable(recyclerView, i, 1));
                    }
                }
                // Automatic catalog update at most every three days
                if (ChannelStore.getPrefs(mainActivity).getBoolean("auto_update", true) && !CatalogUpdater.isUpdating() && System.currentTimeMillis() / 1000 - ChannelStore.refreshStamp >= 259200) {
                    CatalogUpdater.start(mainActivity);
                }
                break;
            case 1:
                Context context2 = (Context) this.target;
                Intrinsics.checkNotNullParameter(context2, "$text");
                String str3 = (String) this.key;
                Intrinsics.checkNotNullParameter(str3, "$key");
                Ref.ObjectRef holder = (Ref.ObjectRef) this.data;
                Intrinsics.checkNotNullParameter(holder, "$result");
                CountDownLatch countDownLatch = (CountDownLatch) this.extra;
                Intrinsics.checkNotNullParameter(countDownLatch, "$latch");
                // The mode-2 callbacks wrap the result holder and the latch; the outer callbacks
                // use mode 0 together with the context.
                LicenseCallbacks licenseCallbacks = new LicenseCallbacks(holder, countDownLatch, 2);
                // This call returns without waiting, and the outcome reaches the holder and latch
                // through the callbacks.
                LicenseManager.activateAsync(str3, new LicenseCallbacks(licenseCallbacks, 0, context2));
                break;
            case 2:
                PlayerActivity playerActivity = (PlayerActivity) this.target;
                String code = (String) this.key;
                String reason = (String) this.data;
                String apiKey = (String) this.extra;
                Intrinsics.checkNotNullParameter(playerActivity, "this$0");
                Intrinsics.checkNotNullParameter(code, "$code");
                Intrinsics.checkNotNullParameter(reason, "$reason");
                Intrinsics.checkNotNullParameter(apiKey, "$key");
                // A failure reported for a code other than the player's current language is
                // ignored.
                if (Intrinsics.areEqual(playerActivity.language, code)) {
                    // Connection failures while resampling is on are retried one second apart, up
                    // to four times. Example: attempts 3 becomes 4 and a retry is posted, while at
                    // 4 the code falls through to the error display.
                    if (Intrinsics.areEqual(reason, "connection") && playerActivity.audioProcessor.shouldResample) {
                        int attempts = playerActivity.attempts;
                        if (attempts < 4) {
                            playerActivity.attempts = attempts + 1;
                            playerActivity.handler.postDelayed(new RetryTask(playerActivity, code, apiKey, 5), 1000L);
                            break;
                        }
                    }
                    // Resampling is switched off once retries are used up and for every other
                    // reason.
                    playerActivity.audioProcessor.shouldResample = false;
                    if (Intrinsics.areEqual(reason, "license")) {
                        PlayerActivity.showStreamError(playerActivity);
                    } else {
                        int messageId;
                        // "quota" and "invalid_key" get their own messages, and any other reason
                        // shows the generic stream error, wrapped in the err_status format.
                        if (Intrinsics.areEqual(reason, "quota")) {
                            messageId = R.string.stt_quota;
                        } else if (Intrinsics.areEqual(reason, "invalid_key")) {
                            messageId = R.string.stt_invalid_key;
                        } else {
                            messageId = R.string.err_stream;
                        }
                        TextView textView = playerActivity.statusView;
                        if (textView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("statusView");
                            throw null;
                        }
                        textView.setText(playerActivity.getString(R.string.err_status, new Object[]{playerActivity.getString(messageId)}));
                        // Passing true keeps the overlay showing so the error stays visible.
                        playerActivity.showOverlay(true);
                    }
                }
                break;
            default:
                break;
        }
    }
}
