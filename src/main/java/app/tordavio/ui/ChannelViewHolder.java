/*
 * Holds the two text views of a category row for reuse by the adapter: each view is looked up
 * once, when the holder is created.
 */
package app.tordavio.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.tordavio.R;
import kotlin.jvm.internal.Intrinsics;

/**
 * Caches the title and subtitle views of one category row, so binding does not search the view
 * tree again.
 */
public final class ChannelViewHolder extends RecyclerView.ViewHolder {

    public final TextView sub;
    public final TextView title;

    public ChannelViewHolder(View view) {
        super(view);
        View viewFindViewById = view.findViewById(R.id.category_title);
        // Throws when the row layout lacks the view, so a wrong layout fails as soon as a holder
        // is created rather than later at bind time.
        Intrinsics.checkNotNullExpressionValue(viewFindViewById, "findViewById(...)");
        this.title = (TextView) viewFindViewById;
        View viewFindViewById2 = view.findViewById(R.id.category_sub);
        Intrinsics.checkNotNullExpressionValue(viewFindViewById2, "findViewById(...)");
        this.sub = (TextView) viewFindViewById2;
    }
}
