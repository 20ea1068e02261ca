/*
 * Click handler that routes a fixed page through a caller-supplied opener, so the caller decides
 * how the page is shown.
 */
package listener;

import android.view.View;

import kotlin.jvm.functions.Function1;

/**
 * Opens the license purchase page through the given link opener.
 */
public final class TaggedClickListener implements View.OnClickListener {
    public final int kind;
    public final Function1 open;

    public TaggedClickListener(int kind, Function1 open) {
        this.kind = kind;
        this.open = open;
    }

    @Override
    public final void onClick(View view) {
        // Every click passes the same fixed address to open, whatever kind or view is.
        this.open.invoke("https://vendor.example/satin-al/pocket-tv/");
    }
}
