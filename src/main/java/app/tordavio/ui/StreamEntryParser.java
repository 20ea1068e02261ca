/*
 * Parses one stream object from a JsonReader on each invoke call and files each qualifying stream
 * URL under its channel id. The caller supplies four collections. The known-channel map and the
 * blocked-channel set decide which entries are kept, the quality weight map adds to each entry's
 * score, and the LinkedHashMap is filled with a list of (score, url) pairs per channel. Each call
 * must find the reader at the start of an object and leaves it just past that object's end.
 */
package app.tordavio.ui;

import android.util.JsonReader;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import kotlin.jvm.internal.Intrinsics;

public final class StreamEntryParser extends Lambda implements Function1 {
    public final HashSet blockedChannels;
    public final HashMap knownChannels;
    public final Map qualityWeights;
    public final LinkedHashMap streamsByChannel;

    public StreamEntryParser(HashMap knownChannels, HashSet blockedChannels, Map qualityWeights, LinkedHashMap streamsByChannel) {
        // Arity 1: invoke takes a single JsonReader.
        super(1);
        this.knownChannels = knownChannels;
        this.blockedChannels = blockedChannels;
        this.qualityWeights = qualityWeights;
        this.streamsByChannel = streamsByChannel;
    }

    // Reads one stream entry and, if it is a usable HLS stream of a known channel, adds it with a score.
    @Override
    public final Object invoke(Object input) {
        try {
            JsonReader reader = (JsonReader) input;
            Intrinsics.checkNotNullParameter(reader, "reader");
            reader.beginObject();
            String channel = null;
            String userAgent = null;
            String referrer = null;
            String quality = null;
            String url = "";
            // Fields may come in any order, and an unlisted name falls through to skipValue, which
            // keeps the reader aligned on the next name.
            while (reader.hasNext()) {
                String nextName = reader.nextName();
                if (nextName != null) {
                    switch (nextName) {
                        case "referrer":
                            referrer = CatalogUpdater.readNullableString(reader);
                            continue;
                        case "url":
                            url = CatalogUpdater.readNullableString(reader);
                            // A missing or null url stays "", which later fails the .m3u8 test, so
                            // such an entry is never added.
                            if (url == null) {
                                url = "";
                            }
                            continue;
                        case "quality":
                            quality = CatalogUpdater.readNullableString(reader);
                            continue;
                        case "channel":
                            channel = CatalogUpdater.readNullableString(reader);
                            continue;
                        case "user_agent":
                            userAgent = CatalogUpdater.readNullableString(reader);
                            continue;
                        default:
                            break;
                    }
                }
                reader.skipValue();
            }
            reader.endObject();
            // An entry is dropped if user_agent or referrer was read as non-null, even when its
            // channel is known and not blocked.
            if (channel != null && this.knownChannels.containsKey(channel) && !this.blockedChannels.contains(channel) && userAgent == null && referrer == null) {
                String lowerUrl = url.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerUrl, "toLowerCase(...)");
                if (lowerUrl.endsWith(".m3u8")) {
                    int score = url.startsWith("https") ? 10 : 0;
                    String qualityKey = quality != null ? quality : "";
                    Integer weight = (Integer) this.qualityWeights.get(qualityKey);
                    // An absent quality looks up "", and a key missing from the map counts 1. An
                    // https URL whose quality weighs 3 scores 13, while an http URL with an
                    // unmapped quality scores 1.
                    int totalScore = score + (weight != null ? weight.intValue() : 1);
                    // The list is created on a channel's first kept entry, which fixes that
                    // channel's place in the LinkedHashMap. Repeated URLs are not merged.
                    ArrayList list = (ArrayList) this.streamsByChannel.get(channel);
                    if (list == null) {
                        list = new ArrayList();
                        this.streamsByChannel.put(channel, list);
                    }
                    list.add(new Pair(Integer.valueOf(totalScore), url));
                }
            }
            return null;
        } catch (Throwable thrown) {
            // Any failure, such as an IOException from the reader, is rethrown as is, since invoke
            // cannot declare checked exceptions.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
