/*
 * Holds process-wide channel state in static fields and backs part of it with the "tordavio"
 * shared preferences: favorites, down ids and the API key. parseChannels turns a JSON array into
 * Channel objects. filterVisibleChannels stores them as allChannels and derives visibleChannels
 * from status, the down_ids set and favorites. groupChannelsByCountry groups visibleChannels by
 * country and caches the map until that list reference changes. The display-name and flag helpers
 * cache per code, and the name caches are cleared whenever the default locale differs from the one
 * last seen.
 */
package app.tordavio.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class ChannelStore {
    /**
     * Lazily loaded copy of the favorites preference, null until getFavorites first runs;
     * toggleFavorite replaces it with a new set instead of editing it.
     */
    public static volatile HashSet favoriteIds;
    public static long refreshStamp;
    public static final ChannelStore INSTANCE = new ChannelStore();
    public static List<Channel> allChannels = java.util.Collections.emptyList();
    public static List<Channel> visibleChannels = java.util.Collections.emptyList();
    public static List dubLanguages = java.util.Collections.emptyList();
    public static final HashMap countryNameCache = new HashMap();
    public static final HashMap languageNameCache = new HashMap();
    public static final HashMap flagCache = new HashMap();
    /**
     * Result of the last grouping, valid only for the list held in lastSourceList.
     */
    public static Map<String, List<Channel>> groupedChannels = java.util.Collections.emptyMap();
    /**
     * The visibleChannels list that groupedChannels was built from. It is compared with != by
     * reference, so only a new list object triggers regrouping.
     */
    public static List lastSourceList = null;
    /**
     * Locale the country and language name caches were filled under; null until the first lookup.
     */
    public static Locale cachedLocale = null;
    /**
     * Incremented by toggleFavorite and filterVisibleChannels after each change, so readers can
     * tell that the state has moved on.
     */
    public static volatile int revision = 0;

    /**
     * Every preference read or written in this code goes through this one private file.
     */
    public static SharedPreferences getPrefs(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return context.getSharedPreferences("tordavio", Context.MODE_PRIVATE);
    }

    public static void setGeminiKey(Context context, String k) {
        Intrinsics.checkNotNullParameter(k, "key");
        // The key is stored trimmed, so leading or trailing whitespace never reaches preferences.
        getPrefs(context).edit().putString("gemini_key", kotlin.text.StringsKt.trim((CharSequence) k).toString()).apply();
    }

    public static String getGeminiKey(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        String string = getPrefs(context).getString("gemini_key", "");
        // Returns an empty string, never null, when no key is stored.
        return string == null ? "" : string;
    }

    public static Set<String> getFavorites(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        HashSet hashSet = favoriteIds;
        // The first call reads the preference and caches a mutable copy. Later calls return the
        // cached set without touching preferences.
        if (hashSet == null) {
            Set empty = java.util.Collections.emptySet();
            SharedPreferences prefs = getPrefs(context);
            Set<String> stringSet = prefs.getStringSet("favorites", empty);
            if (stringSet == null) {
                stringSet = empty;
            }
            HashSet hashSet2 = new HashSet(stringSet);
            favoriteIds = hashSet2;
            hashSet = hashSet2;
        }
        return hashSet;
    }

    public static boolean toggleFavorite(Context context, String id) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(id, "id");
        // Works on a copy, so the cached set is not changed until the new set replaces it below.
        HashSet hashSet = new HashSet(getFavorites(context));
        boolean added = true;
        if (hashSet.contains(id)) {
            hashSet.remove(id);
            added = false;
        } else {
            hashSet.add(id);
        }
        // apply() writes asynchronously, and the cache is replaced right after so getFavorites
        // sees the change at once. Toggling "a" twice returns true, then false, and leaves the set
        // as it was.
        getPrefs(context).edit().putStringSet("favorites", hashSet).apply();
        favoriteIds = hashSet;
        revision++;
        return added;
    }

    public static void filterVisibleChannels(Context context, List list) {
        int i;
        // The full list is kept even when channels are filtered out, so a later pass, such as
        // after a channel is marked down, can start from it again.
        allChannels = list;
        Set downIds = java.util.Collections.emptySet();
        SharedPreferences prefs = getPrefs(context);
        Set<String> stringSet = prefs.getStringSet("down_ids", downIds);
        if (stringSet != null) {
            downIds = stringSet;
        }
        Set favorites = getFavorites(context);
        ArrayList arrayList = new ArrayList();
        for (Object obj : list) {
            Channel channel = (Channel) obj;
            // Channels that are down stay visible only when they are favorites
            if (Intrinsics.areEqual(channel.status, "down") || downIds.contains(channel.channelId)) {
                i = favorites.contains(channel.channelId) ? 1 : 0;
            } else {
                i = 1;
            }
            if (i != 0) {
                arrayList.add(obj);
            }
        }
        // A new list object each time, so groupChannelsByCountry rebuilds its map on its next
        // call.
        visibleChannels = arrayList;
        revision++;
    }

    /**
     * Each element needs stream_url, id and name, or getString throws JSONException and the whole
     * parse fails. Country, language, category and playback status fall back to ZZ, empty, general
     * and ok.
     */
    public static ArrayList parseChannels(JSONArray jSONArray) throws JSONException {
        int length = jSONArray.length();
        ArrayList arrayList = new ArrayList(length);
        int length2 = jSONArray.length();
        for (int i = 0; i < length2; i++) {
            JSONObject jSONObject = jSONArray.getJSONObject(i);
            ArrayList urls = new ArrayList();
            // stream_url is always first, followed by the alternates in array order, so URL index
            // 0 is the primary one.
            urls.add(jSONObject.getString("stream_url"));
            JSONArray optJSONArray = jSONObject.optJSONArray("alternates");
            if (optJSONArray != null) {
                int length3 = optJSONArray.length();
                for (int i2 = 0; i2 < length3; i2++) {
                    urls.add(optJSONArray.getString(i2));
                }
            }
            Object obj = urls.get(0);
            Intrinsics.checkNotNullExpressionValue(obj, "get(...)");
            // An entry whose primary URL starts with "/" is skipped entirely, so the result can be
            // shorter than the input.
            if (!((String) obj).startsWith("/")) {
                String string = jSONObject.getString("id");
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                String string2 = jSONObject.getString("name");
                Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
                String optString = jSONObject.optString("country", "ZZ");
                Intrinsics.checkNotNullExpressionValue(optString, "optString(...)");
                String optString2 = jSONObject.optString("language", "");
                Intrinsics.checkNotNullExpressionValue(optString2, "optString(...)");
                String optString3 = jSONObject.optString("category", "general");
                Intrinsics.checkNotNullExpressionValue(optString3, "optString(...)");
                JSONObject optJSONObject = jSONObject.optJSONObject("playback");
                // A missing playback object and a missing status field both yield "ok".
                String optString4 = optJSONObject != null ? optJSONObject.optString("status", "ok") : null;
                if (optString4 == null) {
                    optString4 = "ok";
                }
                arrayList.add(new Channel(string, string2, optString, optString2, optString3, urls, optString4));
            }
        }
        return arrayList;
    }

    /**
     * Maps the default locale's language to a code. Four codes are rewritten directly: in to id,
     * iw to he, pt to pt-BR and zh to zh-Hans.
     */
    public static String resolveLanguageCode() {
        String language = Locale.getDefault().getLanguage();
        if (language != null) {
            // The hashCode switch only selects which equals test to run; each branch still
            // compares the actual string.
            int hashCode = language.hashCode();
            if (hashCode != 3365) {
                if (hashCode != 3374) {
                    if (hashCode != 3588) {
                        if (hashCode == 3886 && language.equals("zh")) {
                            return "zh-Hans";
                        }
                    } else if (language.equals("pt")) {
                        return "pt-BR";
                    }
                } else if (language.equals("iw")) {
                    return "he";
                }
            } else if (language.equals("in")) {
                return "id";
            }
        }
        // Any other code is used only if an entry in dubLanguages has it. Otherwise the result is
        // "en", which also covers an empty list.
        Collection collection = dubLanguages;
        String str = "en";
        if (!(collection instanceof Collection) || !collection.isEmpty()) {
            Iterator it = collection.iterator();
            while (true) {
                if (!it.hasNext()) {
                    return str;
                }
                Object next = it.next();
                if (Intrinsics.areEqual(((DubLanguage) next).code, language)) {
                    Intrinsics.checkNotNull(language);
                    str = language;
                    break;
                }
            }
        }
        return str;
    }

    /**
     * Synchronized, so the lastSourceList check and the writes to both cache fields happen
     * together. The LinkedHashMap keeps countries in the order each first appears. For example,
     * channels with countries TR, DE, TR give {TR=[1st, 3rd], DE=[2nd]}.
     */
    public static synchronized Map<String, List<Channel>> groupChannelsByCountry() {
        List list = visibleChannels;
        if (lastSourceList != list) {
            Map linkedHashMap = new LinkedHashMap();
            Iterator it = list.iterator();
            while (it.hasNext()) {
                Object next = it.next();
                String country = ((Channel) next).country;
                Object obj = linkedHashMap.get(country);
                if (obj == null) {
                    obj = new ArrayList();
                    linkedHashMap.put(country, obj);
                }
                ((List) obj).add(next);
            }
            groupedChannels = linkedHashMap;
            lastSourceList = list;
        }
        return groupedChannels;
    }

    /**
     * Makes text easy to compare: it lowercases with the root locale, maps one specific character
     * to 'i', decomposes to NFD and drops combining marks. For example, "Ç" becomes "c".
     */
    public static String normalizeText(String str) {
        Intrinsics.checkNotNullParameter(str, "text");
        Locale locale = Locale.ROOT;
        Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
        String lowerCase = str.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        String replace = lowerCase.replace((char) 305, 'i');
        Intrinsics.checkNotNullExpressionValue(replace, "replace(...)");
        StringBuilder sb = new StringBuilder(replace.length());
        String normalize = Normalizer.normalize(replace, Normalizer.Form.NFD);
        Intrinsics.checkNotNullExpressionValue(normalize, "normalize(...)");
        int length = normalize.length();
        for (int i = 0; i < length; i++) {
            char charAt = normalize.charAt(i);
            // Drop combining marks left by the decomposition
            if (Character.getType(charAt) != Character.NON_SPACING_MARK) {
                sb.append(charAt);
            }
        }
        String sb2 = sb.toString();
        Intrinsics.checkNotNullExpressionValue(sb2, "toString(...)");
        return sb2;
    }

    /**
     * Each code is resolved once per locale and then served from the cache. "UK" is looked up as
     * GB. When the platform has no name for a code, the code itself is cached and returned.
     */
    public static synchronized String countryDisplayName(String str) {
        Intrinsics.checkNotNullParameter(str, "code");
        Locale locale = Locale.getDefault();
        Intrinsics.checkNotNull(locale);
        // A changed default locale clears both name caches, because their entries were rendered in
        // the old language. The flag cache is left alone because flags are built without the
        // locale.
        if (!Intrinsics.areEqual(cachedLocale, locale)) {
            cachedLocale = locale;
            countryNameCache.clear();
            languageNameCache.clear();
        }
        HashMap hashMap = countryNameCache;
        Object obj = hashMap.get(str);
        if (obj == null) {
            String displayCountry = new Locale("", "UK".equalsIgnoreCase(str) ? "GB" : str).getDisplayCountry(locale);
            if (displayCountry.length() == 0) {
                obj = str;
            } else {
                obj = displayCountry;
            }
            hashMap.put(str, obj);
        }
        return (String) obj;
    }

    /**
     * Cached by the code as passed in, so "uk" and "UK" are separate entries even though both are
     * looked up as GB.
     */
    public static synchronized String countryFlagEmoji(String str) {
        Object obj;
        Intrinsics.checkNotNullParameter(str, "code");
        HashMap hashMap = flagCache;
        Object obj2 = hashMap.get(str);
        if (obj2 == null) {
            String code = "UK".equalsIgnoreCase(str) ? "GB" : str;
            Locale locale = Locale.ROOT;
            Intrinsics.checkNotNullExpressionValue(locale, "ROOT");
            String upperCase = code.toUpperCase(locale);
            Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
            // Two ASCII letters become a pair of regional indicator symbols, anything else a globe
            flag:
            {
                // Only a two-character code can become a flag. Any character outside A to Z, for
                // example in "1A", exits the loop and falls through to the globe.
                if (upperCase.length() == 2) {
                    int i = 0;
                    while (true) {
                        if (i >= upperCase.length()) {
                            // This is reached only after both letters have passed the check, so a
                            // half-built flag is never returned.
                            char[] chars = Character.toChars(upperCase.charAt(0) + 127397);
                            Intrinsics.checkNotNullExpressionValue(chars, "toChars(...)");
                            String str2 = new String(chars);
                            char[] chars2 = Character.toChars(upperCase.charAt(1) + 127397);
                            Intrinsics.checkNotNullExpressionValue(chars2, "toChars(...)");
                            obj = str2 + new String(chars2);
                            break flag;
                        }
                        char charAt = upperCase.charAt(i);
                        if (('A' > charAt || charAt >= '[') != false) {
                            break;
                        }
                        i++;
                    }
                }
                obj = "🌐";
            }
            hashMap.put(str, obj);
            obj2 = obj;
        }
        return (String) obj2;
    }

    public static synchronized String languageDisplayName(String str) {
        Intrinsics.checkNotNullParameter(str, "code");
        // An empty code returns "" without touching the locale or the cache.
        if (str.length() == 0) {
            return "";
        }
        Locale locale = Locale.getDefault();
        Intrinsics.checkNotNull(locale);
        if (!Intrinsics.areEqual(cachedLocale, locale)) {
            cachedLocale = locale;
            countryNameCache.clear();
            languageNameCache.clear();
        }
        HashMap hashMap = languageNameCache;
        Object obj = hashMap.get(str);
        if (obj == null) {
            // forLanguageTag accepts full tags such as zh-Hans. The name's first character is then
            // titlecased in the current locale.
            String displayName = Locale.forLanguageTag(str).getDisplayName(locale);
            Intrinsics.checkNotNull(displayName);
            if (displayName.length() > 0) {
                char charAt = displayName.charAt(0);
                StringBuilder sb = new StringBuilder(String.valueOf(kotlin.text.CharsKt.titlecase(charAt, locale)));
                String substring = displayName.substring(1);
                Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
                sb.append(substring);
                displayName = sb.toString();
            }
            // Falls back to the code itself when the platform gives no name.
            if (displayName.length() == 0) {
                displayName = str;
            }
            hashMap.put(str, displayName);
            obj = displayName;
        }
        return (String) obj;
    }
}
