/*
 * Holds one catalog entry in final fields: id, name, country, language, category, an ordered list
 * of stream URLs and a playback status. equals, hashCode and toString cover all seven fields, and
 * copy makes a variant with new URLs or a new status.
 */
package app.tordavio.ui;

import java.util.ArrayList;
import java.util.List;

import java.util.Objects;

public final class Channel {
    public final String channelId;
    public final String channelName;
    public final String country;
    public final String language;
    public final String category;
    /**
     * The first URL is the main stream and the rest are alternates when the catalog is written.
     */
    public final List urls;
    public final String status;

    public Channel(String id, String name, String country, String language, String category, List urls, String status) {
        this.channelId = id;
        this.channelName = name;
        this.country = country;
        this.language = language;
        this.category = category;
        this.urls = urls;
        this.status = status;
    }

    // Mask bits 0x20 and 0x40 keep the current urls and status
    public static Channel copy(Channel channel, List newUrls, String newStatus, int mask) {
        // Only bits 0x20 and 0x40 are read, so mask 63 keeps the URLs and takes newStatus, and
        // mask 0 takes both new values.
        String status;
        List urls;
        if ((mask & 32) != 0) {
            urls = channel.urls;
        } else {
            urls = newUrls;
        }
        if ((mask & 64) != 0) {
            status = channel.status;
        } else {
            status = newStatus;
        }
        // Id, name, country, language and category always come from the source channel.
        return new Channel(channel.channelId, channel.channelName, channel.country, channel.language, channel.category, urls, status);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Channel)) {
            return false;
        }
        Channel channel = (Channel) obj;
        // Objects.equals treats two null fields as equal.
        if (!Objects.equals(this.channelId, channel.channelId)) {
            return false;
        }
        if (!Objects.equals(this.channelName, channel.channelName)) {
            return false;
        }
        if (!Objects.equals(this.country, channel.country)) {
            return false;
        }
        if (!Objects.equals(this.language, channel.language)) {
            return false;
        }
        if (!Objects.equals(this.category, channel.category)) {
            return false;
        }
        if (!Objects.equals(this.urls, channel.urls)) {
            return false;
        }
        if (!Objects.equals(this.status, channel.status)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Fields are folded in with factor 31 in declaration order, with urls before status.
        int hash = ((((this.channelId.hashCode() * 31 + this.channelName.hashCode()) * 31 + this.country.hashCode()) * 31 + this.language.hashCode()) * 31 + this.category.hashCode()) * 31;
        return this.status.hashCode() + ((this.urls.hashCode() + hash) * 31);
    }

    @Override
    public final String toString() {
        String id = this.channelId;
        String name = this.channelName;
        String country = this.country;
        String language = this.language;
        String category = this.category;
        List urls = this.urls;
        String status = this.status;
        // Produces text such as Channel(id=io-news, name=News, ..., status=ok).
        StringBuilder strings = new StringBuilder("Channel(id=");
        strings.append(id);
        strings.append(", name=");
        strings.append(name);
        strings.append(", country=");
        strings.append(country);
        strings.append(", language=");
        strings.append(language);
        strings.append(", category=");
        strings.append(category);
        strings.append(", urls=");
        strings.append(urls);
        strings.append(", status=");
        strings.append(status);
        strings.append(")");
        return strings.toString();
    }
}
