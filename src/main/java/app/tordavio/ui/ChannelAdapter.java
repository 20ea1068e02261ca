/*
 * Feeds a RecyclerView from MainActivity's lists: kind 0 binds channel tiles from
 * host.visibleChannels, and any other kind binds category rows from host.categories. Tile text and
 * colour are derived once per channel id and kept in host.tileCache as a FormattedItem. The
 * favourite star and the choice between the two detail strings are applied on every bind, so they
 * can change through a rebind alone. Category rows take their selected state from
 * host.focusedCategory and get fresh focus and click listeners on each bind.
 */
package app.tordavio.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.tordavio.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;

// kind 0 lists channel tiles, any other kind lists category rows
public final class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final int kind;
    public final MainActivity host;

    public ChannelAdapter(MainActivity host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final int getItemCount() {
        switch (this.kind) {
            case 0:
                return host.visibleChannels.size();
            default:
                return host.categories.size();
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        switch (this.kind) {
            case 0: {
                ScopeViewHolder tile = (ScopeViewHolder) holder;
                Channel source = host.visibleChannels.get(pos);
                String cid = source.channelId;
                HashMap cache = host.tileCache;
                Object entry = cache.get(cid);
                String idKey = source.channelId;
                String rawName = source.channelName;
                // On a cache miss the tile's initials, tint and both detail strings are computed
                // here. This method never replaces an entry, so later edits to a channel's name or
                // category do not show while its entry stays in tileCache.
                if (entry == null) {
                    Pattern splitter = host.nonWordPattern.toPattern();
                    Matcher matcher = splitter.matcher(rawName);
                    Iterable pieces;
                    // Splits the name around each match of host.nonWordPattern. With no match the
                    // whole name is the only piece; leading or adjacent matches produce empty
                    // pieces, which the next loop drops.
                    if (!matcher.find()) {
                        pieces = java.util.Collections.singletonList(rawName.toString());
                    } else {
                        ArrayList parts = new ArrayList<>(10);
                        int prev = 0;
                        do {
                            parts.add(rawName.subSequence(prev, matcher.start()).toString());
                            prev = matcher.end();
                        } while (matcher.find());
                        parts.add(rawName.subSequence(prev, rawName.length()).toString());
                        pieces = parts;
                    }
                    ArrayList kept = new ArrayList<>();
                    for (Object word : pieces) {
                        if (((String) word).length() > 0) {
                            kept.add(word);
                        }
                    }
                    // Only the first two non-empty words feed the initials.
                    List shortList = CollectionsKt.take(kept, 2);
                    // Maps any hash into 0..359, even a negative one: a hashCode of -725 gives
                    // -725 % 360 = -5, then (-5 + 360) % 360 = 355.
                    int hue = (idKey.hashCode() % 360 + 360) % 360;
                    ArrayList info = new ArrayList<>();
                    HashMap catLabels = host.categoryLabels;
                    String cg = source.category;
                    // Category labels are cached per category in categoryLabels.
                    Object got = catLabels.get(cg);
                    if (got == null) {
                        // Looks for a string resource named cat_ plus the category. Without one,
                        // the category key is shown with its first character titlecased, and an
                        // empty key stays empty.
                        int c = host.getResources().getIdentifier("cat_" + cg, "string", host.getPackageName());
                        String catIn;
                        if (c != 0) {
                            catIn = host.getString(c);
                        } else if (cg.length() > 0) {
                            char ch = cg.charAt(0);
                            Locale locale = Locale.getDefault();
                            String one = String.valueOf(kotlin.text.CharsKt.titlecase(ch, locale));
                            String rest = cg.substring(1);
                            catIn = one + rest;
                        } else {
                            catIn = cg;
                        }
                        catLabels.put(cg, catIn);
                        got = catIn;
                    }
                    info.add((String) got);
                    String lang = source.language;
                    if (lang.length() > 0) {
                        info.add(ChannelStore.languageDisplayName(lang));
                    }
                    // The detail text is the category label, followed by the language name only
                    // when a language is set, joined with a middle dot.
                    String detailText = android.text.TextUtils.join(" \u00b7 ", info);
                    String abbr = CollectionsKt.joinToString(shortList, "", "", "", -1, "...", ValueConverter.FIRST_CHAR);
                    Locale locale0 = Locale.getDefault();
                    String caps = abbr.toUpperCase(locale0);
                    int tint = Color.HSVToColor(new float[] {hue, 0.6f, 0.7f});
                    String country = source.country;
                    // The summary puts the country flag and country name in front of the same
                    // detail text.
                    String summary = ChannelStore.countryFlagEmoji(country) + " " + ChannelStore.countryDisplayName(country) + " \u00b7 " + detailText;
                    // The constructor takes colour, initials, summary and detail in that order, so
                    // the summary becomes withCountry.
                    FormattedItem created = new FormattedItem(tint, caps, summary, detailText);
                    cache.put(cid, created);
                    entry = created;
                }
                FormattedItem fi = (FormattedItem) entry;
                // The star is added at bind time and not cached, so toggling a favourite only
                // needs this item rebound.
                String label = host.favoriteIds.contains(idKey) ? "\u2b50 " + rawName : rawName;
                tile.nameView.setText(label);
                // While a filter is active, the tile shows the summary that includes the country.
                String chosen = host.hasFilter ? fi.withCountry : fi.detail;
                tile.detailView.setText(chosen);
                tile.initialsView.setText(fi.initials);
                // Recolours the drawable that onCreateViewHolder installed as the initials
                // background.
                tile.badgeBackground.setColor(fi.color);
                return;
            }
            default: {
                ChannelViewHolder row = (ChannelViewHolder) holder;
                Scope scope = host.categories.get(pos);
                row.title.setText(scope.title);
                String countStr = String.valueOf(scope.count);
                row.sub.setText(countStr);
                String focused = host.focusedCategory;
                // Marks the row selected when its key equals the focused category; two null keys
                // also count as equal.
                boolean lit = Objects.equals(scope.key, focused);
                View rowView = row.itemView;
                rowView.setSelected(lit);
                rowView.setOnFocusChangeListener(new SearchFocusListener(host, scope));
                rowView.setOnClickListener(new ItemClickListener(host, scope));
                return;
            }
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (this.kind) {
            case 0: {
                // Listeners are attached once per holder and look up the bound position when they
                // fire, so they do not need rebinding when holders are recycled.
                View entry = LayoutInflater.from(parent.getContext()).inflate(2131558446, parent, false);
                ScopeViewHolder holder = new ScopeViewHolder(entry);
                GradientDrawable bg = holder.badgeBackground;
                // Each holder owns its badge drawable, so setting its colour during binding
                // affects only this tile.
                holder.initialsView.setBackground(bg);
                entry.setOnClickListener(new ItemClickListener(holder, host, 0));
                entry.setOnLongClickListener(new ItemLongClickListener(holder, host, this));
                return holder;
            }
            default: {
                View entry = LayoutInflater.from(parent.getContext()).inflate(2131558447, parent, false);
                // Other kinds use ChannelViewHolder, which onBindViewHolder casts to.
                return new ChannelViewHolder(entry);
            }
        }
    }
}
