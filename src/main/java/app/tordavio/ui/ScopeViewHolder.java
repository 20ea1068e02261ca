/*
 * Holds a channel tile's three text views and its own rounded badge drawable, which ChannelAdapter
 * puts behind the initials and recolours for each channel.
 */
package app.tordavio.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ScopeViewHolder extends RecyclerView.ViewHolder {

    public final TextView initialsView;
    public final TextView nameView;
    public final TextView detailView;
    public final GradientDrawable badgeBackground;

    public ScopeViewHolder(View root) {
        super(root);
        this.initialsView = root.findViewById(2131361858);
        this.nameView = root.findViewById(2131361993);
        this.detailView = root.findViewById(2131362054);
        GradientDrawable shape = new GradientDrawable();
        // The corner radius is given in pixels, not in density-independent units.
        shape.setCornerRadius(22.0f);
        this.badgeBackground = shape;
    }
}
