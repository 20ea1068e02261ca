/*
 * Function objects for settings that act on the object held in target. Kind 0 opens the given URL
 * string with a view intent started from the activity in target. Any other kind formats one
 * element of the collection held in target.
 */
package app.tordavio.ui;

import android.content.Intent;
import android.net.Uri;

import app.tordavio.SettingsActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class LinkOpener extends Lambda implements Function1 {

    public final int kind;

    public final Object target;

    public LinkOpener(int kind, Object target) {
        super(1);
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                String url = (String) obj;
                // Any failure, for example no app able to handle the link, is dropped and nothing
                // is shown.
                try {
                    ((SettingsActivity) this.target).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception unused) {
                }
                return Unit.INSTANCE;
            default:
                java.util.Collection collection = (java.util.Collection) this.target;
                // Returns a marker instead of formatting the collection itself, so a collection
                // that contains itself doesn't recurse.
                return obj == collection ? "(this Collection)" : String.valueOf(obj);
        }
    }
}
