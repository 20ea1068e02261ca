package app.tordavio.ui;

import android.content.Context;

import app.tordavio.R;
import app.tordavio.SettingsActivity;

import B1.MessageCallback;
import B1.ResultCallback;
import C1.Holder;
import C1.LambdaBase;
import C1.NullChecks;
import C1.ValueRef;
import W.SettingsTask;
import q1.UnitValue;
import q1.ValuePair;

import java.io.Serializable;
import java.text.Collator;
import java.util.concurrent.CountDownLatch;

/**
 * The mode selects the behaviour: handleReason uses mode 0 or any other value, and accept uses
 * mode 1 or any other value.
 */
public final class LicenseCallbacks extends LambdaBase implements ResultCallback, MessageCallback {
    public final int mode;
    public final Object first;
    public final Object second;

    public LicenseCallbacks(Serializable serializable, Object other, int mode) {
        super(2);
        this.mode = mode;
        this.first = serializable;
        this.second = other;
    }

    public LicenseCallbacks(Object target, int mode, Object other) {
        super(1);
        this.mode = mode;
        this.first = target;
        this.second = other;
    }

    @Override
    public Object handleReason(Object value) {
        String reason = (String) value;
        switch (mode) {
            case 0: {
                Boolean succeeded = reason == null;
                Context context = (Context) this.second;
                // The three validation-type codes share one message. Unknown codes are passed into
                // the generic message as they are.
                String message = reason != null ? switch (reason) {
                    case "TAMPERED" -> context.getString(R.string.license_reason_tampered);
                    case "NETWORK" -> context.getString(R.string.license_reason_network);
                    case "RATE_LIMITED" -> context.getString(R.string.license_reason_rate_limited);
                    case "PRODUCT_MISMATCH", "KEY_NOT_FOUND", "VALIDATION" -> context.getString(R.string.license_reason_key_not_found);
                    case "LICENSE_REVOKED" -> context.getString(R.string.license_reason_revoked);
                    case "LICENSE_EXPIRED" -> context.getString(R.string.license_reason_expired);
                    case "SEAT_TAKEN" -> context.getString(R.string.license_reason_seat_taken);
                    default -> context.getString(R.string.license_reason_unknown, reason);
                } : context.getString(R.string.license_reason_activation_failed);

                NullChecks.checkNotNull(message);
                ((MessageCallback) this.first).accept(succeeded, message);
                return UnitValue.INSTANCE;
            }
            default: {
                NullChecks.checkParameter("reason", reason);
                SettingsActivity settingsActivity = (SettingsActivity) this.first;
                // The update is posted to the activity's main handler so that it runs on the UI
                // thread.
                settingsActivity.mainHandler.post(new SettingsTask((ValueRef) this.second, reason, settingsActivity, 6));
                return UnitValue.INSTANCE;
            }
        }
    }

    @Override
    public Object accept(Object left, Object right) {
        switch (mode) {
            case 1: {
                ValuePair pair = (ValuePair) left;
                ValuePair pair2 = (ValuePair) right;
                String id = ((ChannelCategory) pair.first).id;
                String preferredId = (String) this.first;
                boolean firstMatches = NullChecks.areEqual(id, preferredId);
                // The category whose id equals the preferred id sorts first. All others are
                // ordered by the collator on the pair's second value.
                return firstMatches != NullChecks.areEqual(((ChannelCategory) pair2.first).id, preferredId)
                    ? (firstMatches) ? -1 : 1
                    : ((Collator) this.second).compare((String) pair.second, (String) pair2.second);
            }
            default: {
                Boolean done = (Boolean) left;
                String message = (String) right;
                NullChecks.checkParameter("message", message);
                ((Holder) this.first).value = new ValuePair(done, message);
                ((CountDownLatch) this.second).countDown();
                PhoneServer server = PhoneServer.instance;
                PhoneServer.update();
                return UnitValue.INSTANCE;
            }
        }
    }
}
