/*
 * Holds several small callbacks in one class, picked by the mode field and by which invoke
 * overload is called. The one-argument path either turns an activation failure reason into a
 * localized message for a two-argument callback, or posts the reason to the settings screen's
 * main-thread handler. The two-argument path either orders pairs so that a preferred scope key
 * comes first, or stores a result pair for a waiting thread, releases its latch and asks the local
 * server to update.
 */
package app.tordavio.ui;

import android.content.Context;

import app.tordavio.R;
import app.tordavio.SettingsActivity;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import actions.MainThreadAction;
import kotlin.Unit;
import kotlin.Pair;

import java.io.Serializable;
import java.text.Collator;
import java.util.concurrent.CountDownLatch;

public final class LicenseCallbacks extends Lambda implements Function1, Function2 {
    public final int mode;
    public final Object first;
    public final Object second;

    /**
     * Arity 2 means this object is used through invoke(left, right). For mode 1, first is the
     * preferred key and second is a Collator. For any other mode, first is an ObjectRef and second
     * is a CountDownLatch.
     */
    public LicenseCallbacks(Serializable serializable, Object other, int mode) {
        super(2);
        this.mode = mode;
        this.first = serializable;
        this.second = other;
    }

    /**
     * Arity 1 means this object is used through invoke(value). For mode 0, first is a two-argument
     * callback and second is a Context. For any other mode, first is the SettingsActivity and
     * second is a BooleanRef.
     */
    public LicenseCallbacks(Object target, int mode, Object other) {
        super(1);
        this.mode = mode;
        this.first = target;
        this.second = other;
    }

    @Override
    public Object invoke(Object value) {
        String reason = (String) value;
        switch (mode) {
            case 0: {
                // A null reason means activation worked, so the callback receives true and the
                // activated message instead of a reason text.
                Boolean succeeded = reason == null;
                Context context = (Context) this.second;
                String message = reason != null ? switch (reason) {
                    case "TAMPERED" -> context.getString(R.string.license_reason_tampered);
                    case "NETWORK" -> context.getString(R.string.license_reason_network);
                    case "RATE_LIMITED" -> context.getString(R.string.license_reason_rate_limited);
                    // These three reasons all show the same key-not-found text.
                    case "PRODUCT_MISMATCH", "KEY_NOT_FOUND", "VALIDATION" -> context.getString(R.string.license_reason_key_not_found);
                    case "LICENSE_REVOKED" -> context.getString(R.string.license_reason_revoked);
                    case "LICENSE_EXPIRED" -> context.getString(R.string.license_reason_expired);
                    case "SEAT_TAKEN" -> context.getString(R.string.license_reason_seat_taken);
                    // An unrecognized reason is passed into the unknown-reason string as its
                    // format argument, so the user still sees the raw code.
                    default -> context.getString(R.string.license_reason_unknown, reason);
                } : context.getString(R.string.license_activated);

                Intrinsics.checkNotNull(message);
                ((Function2) this.first).invoke(succeeded, message);
                return Unit.INSTANCE;
            }
            default: {
                Intrinsics.checkNotNullParameter(reason, "reason");
                SettingsActivity settingsActivity = (SettingsActivity) this.first;
                settingsActivity.mainHandler.post(new MainThreadAction((Ref.BooleanRef) this.second, reason, settingsActivity, 6));
                return Unit.INSTANCE;
            }
        }
    }

    @Override
    public Object invoke(Object left, Object right) {
        switch (mode) {
            case 1: {
                Pair pair = (Pair) left;
                Pair pair2 = (Pair) right;
                String id = ((Scope) pair.getFirst()).key;
                String preferredId = (String) this.first;
                // If exactly one of the two pairs has a Scope key equal to the preferred id, that
                // pair sorts first (-1 or 1). Otherwise the Collator orders the second strings.
                // For example, with keys "b" and "a" and preferred "a", the "a" pair comes first
                // whatever its label.
                boolean firstMatches = Intrinsics.areEqual(id, preferredId);
                return firstMatches != Intrinsics.areEqual(((Scope) pair2.getFirst()).key, preferredId)
                    ? (firstMatches) ? -1 : 1
                    : ((Collator) this.second).compare((String) pair.getSecond(), (String) pair2.getSecond());
            }
            default: {
                // The element is set before countDown, so the thread released by the latch reads
                // this done flag and message.
                Boolean done = (Boolean) left;
                String message = (String) right;
                Intrinsics.checkNotNullParameter(message, "message");
                ((Ref.ObjectRef) this.first).element = new Pair(done, message);
                ((CountDownLatch) this.second).countDown();
                LocalServer server = LocalServer.INSTANCE;
                LocalServer.update();
                return Unit.INSTANCE;
            }
        }
    }
}
