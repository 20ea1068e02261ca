package app.tordavio.ui;

import android.content.Intent;
import android.net.Uri;

import app.tordavio.SettingsActivity;

public final class LinkOpener extends C1.e_2 implements B1.l_2 {

    public final int kind;

    public final Object target;

    public LinkOpener(int i, Object obj) {
        super(1);
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final Object c(Object obj) {
        switch (this.kind) {
            case 0:
                String url = (String) obj;
                // If no app can open the link the failure is swallowed and the tap does nothing.
                try {
                    ((SettingsActivity) this.target).startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                } catch (Exception unused) {
                }
                return q1.d_2.c;
            default:
                r1.c collection = (r1.c) this.target;
                // A collection that contains itself prints this marker instead of recursing into
                // its own string form.
                return obj == collection ? "(this Collection)" : String.valueOf(obj);
        }
    }
}
