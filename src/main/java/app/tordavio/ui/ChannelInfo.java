/*
 * Immutable record of one catalog channel: the constructor sets the four final fields and nothing
 * changes them afterwards.
 */
package app.tordavio.ui;

/**
 * One entry of the iptv-org channels list, as kept by the catalog update: id, name, country and
 * first category.
 */
public final class ChannelInfo {
    public final String id;
    public final String name;
    public final String country;
    public final String category;

    public ChannelInfo(String id, String name, String country, String category) {
        this.id = id;
        this.name = name;
        this.country = country;
        this.category = category;
    }
}
