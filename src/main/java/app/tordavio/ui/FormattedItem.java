/*
 * Holds the precomputed text and badge colour for one channel tile; ChannelAdapter builds it once
 * and caches it per channel id.
 */
package app.tordavio.ui;

public final class FormattedItem {

    public final String initials;
    public final int color;
    public final String withCountry;
    public final String detail;

    public FormattedItem(int color, String initials, String withCountry, String detail) {
        this.initials = initials;
        this.color = color;
        this.withCountry = withCountry;
        this.detail = detail;
    }
}
