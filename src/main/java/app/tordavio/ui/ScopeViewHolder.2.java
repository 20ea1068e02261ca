package app.tordavio.ui;

import android.view.View;
import android.widget.TextView;

import app.tordavio.R;

/**
 * Caches the title and subtitle views of one category row, so binding does not search the view
 * tree again.
 */
public final class ScopeViewHolder extends Y0.X_2 {

    public final TextView sub;
    public final TextView title;

    public ScopeViewHolder(View view) {
        super(view);
        View viewFindViewById = view.findViewById(R.id.category_title);
        C1.d_2.d("findViewById(...)", viewFindViewById);
        this.title = (TextView) viewFindViewById;
        View viewFindViewById2 = view.findViewById(R.id.category_sub);
        C1.d_2.d("findViewById(...)", viewFindViewById2);
        this.sub = (TextView) viewFindViewById2;
    }
}
