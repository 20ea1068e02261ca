/*
 * Rebuilds the channel catalog from three JSON lists on the iptv-org API, checks every candidate
 * stream, and writes the surviving channels to catalog.json in app storage. start refuses a second
 * concurrent run, resets the shared progress fields, posts a listener callback and starts a
 * background thread. updateCatalog keeps the stored channels whose id lacks the "io-" prefix and
 * adds freshly built "io-" channels from the playable streams. It then checks them all with
 * checkStreams, rechecks the unreachable ones with a longer timeout, and applies a strike rule
 * kept in SharedPreferences. The static volatile fields are shared by the worker thread, the
 * checker tasks and the main thread, and cancelled is polled between phases to return early.
 */
package app.tordavio.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import app.tordavio.startup.TaskFunction;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.IntRange;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class CatalogUpdater {
    /**
     * Set to the number of channels about to be checked and reset to zero in start and before
     * checking, so the listener can show progress as a fraction.
     */
    public static volatile int progress;
    public static volatile int total;
    public static Function0 listener;
    public static volatile boolean cancelled;
    /**
     * Moves from IDLE to DOWNLOADING in start, to CHECKING once the candidate list is built, and
     * ends at DONE or FAILED.
     */
    public static volatile UpdateState state = UpdateState.IDLE;
    /**
     * Replaced by a new array only after a DONE result, so a reader never sees a partly filled
     * set.
     */
    public static volatile int[] counts = new int[4]; // working, kept though failing, kept though blocked, dropped
    /**
     * Bound to the main looper, so CallbackRunner posts run on the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static final void updateCatalog(Context context) {
        try {
            // A 60-second client for the three list downloads; the stream checks use 5- and
            // 9-second clients.
            OkHttpClient listClient = buildClient(60L);
            HashMap channels = new HashMap();
            // Keyed by channel id; a repeated id keeps the last entry read.
            for (ChannelInfo info : (ArrayList<ChannelInfo>) fetchJsonList(listClient, "channels.json", ValueConverter.CHANNEL_INFO)) {
                channels.put(info.id, info);
            }
            if (cancelled) return;

            ArrayList blocked = fetchJsonList(listClient, "blocklist.json", ValueConverter.CHANNEL_NAME);
            int blockedCapacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(blocked, 12));
            // Blocked names go into a hash set so the stream parser can test each stream with a
            // constant-time lookup.
            HashSet blockedSet = new HashSet(blockedCapacity);
            CollectionsKt.toCollection(blocked, blockedSet);

            LinkedHashMap playable = new LinkedHashMap();
            // Weights rank stream quality: 2160p is 6 and 480p is 2, with 1080p and 1080i tied at
            // 5.
            Pair[] qualities = {new Pair("2160p", 6), new Pair("1080p", 5), new Pair("1080i", 5), new Pair("720p", 4), new Pair("576p", 3), new Pair("480p", 2)};
            Map qualityWeight = MapsKt.mapOf(qualities);
            // The parser puts its results into playable, mapping each channel id to a list of
            // (weight, url) pairs, as they are read below.
            fetchJsonList(listClient, "streams.json", new StreamEntryParser(channels, blockedSet, qualityWeight, playable));
            if (cancelled) return;

            Iterable all = ChannelStore.allChannels;
            // Stored channels are indexed by id so a rebuilt io- channel can keep the language
            // saved for it.
            int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(all, 10));
            if (capacity < 16) {
                capacity = 16;
            }
            LinkedHashMap channelsById = new LinkedHashMap(capacity);
            for (Object stored : all) {
                channelsById.put(((Channel) stored).channelId, stored);
            }
            ArrayList finalList = new ArrayList();
            HashSet usedUrls = new HashSet();
            ArrayList builtin = new ArrayList();
            for (Object stored : ChannelStore.allChannels) {
                // Only ids without the io- prefix carry over; stored io- channels are rebuilt from
                // the fresh lists instead.
                if (!((Channel) stored).channelId.startsWith("io-")) {
                    builtin.add(stored);
                }
            }
            for (Channel channel : (ArrayList<Channel>) builtin) {
                finalList.add(channel);
                // Built-in URLs are reserved first, so no new channel can reuse a URL a built-in
                // channel already plays.
                usedUrls.addAll(channel.urls);
            }
            for (Map.Entry entry : (Set<Map.Entry>) playable.entrySet()) {
                String channelId = (String) entry.getKey();
                // Sorts by weight, highest first; the sort is stable, so equal weights keep the
                // parser's order.
                Iterable sortedStreams = CollectionsKt.sortedWith((ArrayList<Pair>) entry.getValue(), (a, b) -> Integer.compare((Integer) b.getFirst(), (Integer) a.getFirst()));
                ArrayList streamUrls = new ArrayList(CollectionsKt.collectionSizeOrDefault(sortedStreams, 10));
                for (Pair stream : (Iterable<Pair>) sortedStreams) {
                    streamUrls.add((String) stream.getSecond());
                }
                // LinkedHashSet drops repeated URLs while keeping the first, highest-weighted
                // occurrence.
                Iterable distinctUrls = CollectionsKt.toList(new LinkedHashSet(streamUrls));
                ArrayList freshUrls = new ArrayList();
                for (Object url : distinctUrls) {
                    if (!usedUrls.contains((String) url)) {
                        freshUrls.add(url);
                    }
                }
                // At most three URLs no earlier channel has claimed; the first becomes stream_url
                // and the rest alternates when written.
                List picked = CollectionsKt.take(freshUrls, 3);
                if (!picked.isEmpty()) {
                    usedUrls.addAll(picked);
                    ChannelInfo info = (ChannelInfo) channels.get(channelId);
                    if (info == null) {
                        continue;
                    }
                    // Builds a slug: Locale.ROOT lowercasing, then each run of characters outside
                    // a-z and 0-9 becomes one dash, so "BBC One.uk" becomes "bbc-one-uk".
                    String lowerCase = channelId.toLowerCase(Locale.ROOT);
                    Pattern pattern = Pattern.compile("[^a-z0-9]+");
                    String slug = pattern.matcher(lowerCase).replaceAll("-");
                    // Trim '-' from both ends of the slug
                    int start = 0;
                    int end = slug.length() - 1;
                    boolean startFound = false;
                    // Scans from the front past leading dashes, then from the back past trailing
                    // ones; "-news-" keeps "news", and an all-dash slug leaves start past end,
                    // giving an empty slug and the id "io-".
                    while (start <= end) {
                        char ch = slug.charAt(startFound ? end : start);
                        boolean isDash = ch == '-';
                        if (!startFound) {
                            if (!isDash) {
                                startFound = true;
                            } else {
                                start++;
                            }
                        } else {
                            if (!isDash) {
                                break;
                            }
                            end--;
                        }
                    }
                    String syntheticId = "io-".concat(slug.subSequence(start, end + 1).toString());
                    String name = info.name;
                    String infoCountry = info.country;
                    Channel existing = (Channel) channelsById.get(syntheticId);
                    String language;
                    // Language comes from a stored channel with the same io- id, or is empty for a
                    // new one.
                    if (existing == null || (language = existing.language) == null) {
                        language = "";
                    }
                    String category = info.category;
                    finalList.add(new Channel(syntheticId, name, infoCountry, language, category, picked, "ok"));
                }
            }
            // The total counts built-in and new channels together, and the posted callback lets
            // the listener show the start of checking.
            total = finalList.size();
            progress = 0;
            state = UpdateState.CHECKING;
            mainHandler.post(new CallbackRunner(0));
            // Both check passes share the per-host failure counts and the set of hosts that answered.
            ConcurrentHashMap hostFailures = new ConcurrentHashMap();
            ConcurrentHashMap.KeySetView aliveHosts = ConcurrentHashMap.newKeySet();
            // The first pass uses a 5-second client, so most streams are settled quickly.
            OkHttpClient checkClient = buildClient(5L);
            ArrayList verified = checkStreams(finalList, checkClient, hostFailures, aliveHosts, 0);
            if (cancelled) return;

            // Collects the positions whose result is UNREACHABLE; an empty result list gives the
            // empty range 0..-1.
            IntRange indices = new IntRange(0, verified.size() - 1);
            ArrayList retryIndices = new ArrayList();
            Iterator indexIterator = indices.iterator();
            while (true) {
                if (!indexIterator.hasNext()) {
                    break;
                }
                Object index = indexIterator.next();
                if (((Pair) verified.get(((Number) index).intValue())).getSecond() == HostState.UNREACHABLE) {
                    retryIndices.add(index);
                }
            }
            // Unreachable channels get a second check with a longer timeout
            if (!retryIndices.isEmpty()) {
                // Used as the progress base of the retry pass; with 100 channels and 20 retries it
                // is 80, so progress carries on from there.
                int retryBase = total - retryIndices.size();
                ArrayList retryChannels = new ArrayList(CollectionsKt.collectionSizeOrDefault(retryIndices, 10));
                for (Number index : (ArrayList<Number>) retryIndices) {
                    retryChannels.add((Channel) ((Pair) verified.get(index.intValue())).getFirst());
                }
                // The retry pass reuses hostFailures and aliveHosts from the first pass, with a
                // 9-second client.
                ArrayList retryResults = checkStreams(retryChannels, buildClient(9L), hostFailures, aliveHosts, retryBase);
                if (cancelled) return;
                // Copies the results first, then writes each retry result back at its original
                // position; this works because checkStreams keeps input order.
                verified = new ArrayList(verified);
                int position = 0;
                for (Object index : retryIndices) {
                    int nextPosition = position + 1;
                    if (position < 0) {
                        throw new ArithmeticException("Index overflow has happened.");
                    }
                    verified.set(((Number) index).intValue(), retryResults.get(position));
                    position = nextPosition;
                }
            }
            int working;
            if (verified.isEmpty()) {
                working = 0;
            } else {
                Iterator resultIterator = verified.iterator();
                working = 0;
                while (resultIterator.hasNext()) {
                    // Counts the WORKING results; the overflow check fires only if the count wraps
                    // below zero.
                    if (((Pair) resultIterator.next()).getSecond() == HostState.WORKING && ++working < 0) {
                        throw new ArithmeticException("Count overflow has happened.");
                    }
                }
            }
            UpdateState result;
            // Integer division sets the bar: with 95 channels it is 9, so 9 working streams are
            // enough. A FAILED run writes nothing, leaving the strikes and catalog.json as they
            // were.
            if (working < total / 10) {
                result = UpdateState.FAILED;
            } else {
                SharedPreferences prefs = ChannelStore.getPrefs(context);
                JSONObject prevStrikes;
                try {
                    // Strikes are a JSON object from channel id to count; a missing or unparsable
                    // value starts from an empty object.
                    String savedStrikes = prefs.getString("strikes", "{}");
                    String stored = savedStrikes == null ? "{}" : savedStrikes;
                    prevStrikes = new JSONObject(stored);
                } catch (Exception ex) {
                    prevStrikes = new JSONObject();
                }
                // Holds only ids that failed in this run, so a channel that works has no entry and
                // starts again from zero strikes next time.
                JSONObject updatedStrikes = new JSONObject();
                ArrayList keptChannels = new ArrayList();
                Iterator resultIterator = verified.iterator();
                int failingKeptCount = 0;
                int blockedCount = 0;
                int downCount = 0;
                // Failed checks add a strike; iptv-org channels are dropped at two strikes
                while (resultIterator.hasNext()) {
                    Pair checkResult = (Pair) resultIterator.next();
                    Channel channel = (Channel) checkResult.getFirst();
                    HostState hostState = (HostState) checkResult.getSecond();
                    boolean isBuiltin = !channel.channelId.startsWith("io-");
                    // WORKING keeps the channel with no strike. GONE sets strikes to 2 at once
                    // and drops only non-builtin channels. Any other state adds one strike.
                    if (hostState != HostState.WORKING) {
                        if (hostState != HostState.GONE) {
                            int strikeCount = prevStrikes.optInt(channel.channelId, 0) + 1;
                            updatedStrikes.put(channel.channelId, strikeCount);
                            // Built-in channels are always kept. An io- channel that fails again
                            // after one earlier strike reaches 2 and is dropped.
                            if (isBuiltin || strikeCount < 2) {
                                keptChannels.add(channel);
                                if (hostState == HostState.BLOCKED) {
                                    blockedCount++;
                                } else {
                                    failingKeptCount++;
                                }
                            } else {
                                downCount++;
                            }
                            continue;
                        }
                        updatedStrikes.put(channel.channelId, 2);
                        if (!isBuiltin) {
                            downCount++;
                            continue;
                        }
                    }
                    keptChannels.add(channel);
                }
                // apply writes the preference in the background without waiting.
                prefs.edit().putString("strikes", updatedStrikes.toString()).apply();
                // The file write and the visible-list refresh happen under the ChannelStore lock,
                // together with the new refresh stamp.
                synchronized (ChannelStore.INSTANCE) {
                    // The stamp is in seconds since the epoch and is also written as generated_at.
                    ChannelStore.refreshStamp = System.currentTimeMillis() / 1000;
                    JSONArray channelArray = new JSONArray();
                    for (Channel channel : (ArrayList<Channel>) keptChannels) {
                        JSONArray alternates = new JSONArray();
                        // urls.get(0) below requires at least one URL per channel; each io-
                        // channel built here has one to three.
                        Iterator urlIterator = CollectionsKt.drop(channel.urls, 1).iterator();
                        while (urlIterator.hasNext()) {
                            alternates.put((String) urlIterator.next());
                        }
                        channelArray.put(new JSONObject().put("id", channel.channelId).put("name", channel.channelName).put("country", channel.country).put("language", channel.language).put("category", channel.category).put("stream_url", channel.urls.get(0)).put("alternates", alternates).put("playback", new JSONObject().put("status", channel.status)));
                    }
                    File file = new File(context.getFilesDir(), "catalog.json");
                    String catalogJson = new JSONObject().put("generated_at", ChannelStore.refreshStamp).put("channels", channelArray).toString();
                    kotlin.io.FilesKt.writeText(file, catalogJson, StandardCharsets.UTF_8);
                    // The stored down_ids list is cleared, since the new catalog replaces it.
                    ChannelStore.getPrefs(context).edit().remove("down_ids").apply();
                    ChannelStore.filterVisibleChannels(context, keptChannels);
                }
                // Same order as the field: working, failing but kept, blocked but kept, dropped.
                counts = new int[]{working, failingKeptCount, blockedCount, downCount};
                result = UpdateState.DONE;
            }
            state = result;
        } catch (Throwable thrown) {
            // sneakyThrow never returns and rethrows the original throwable, including checked
            // ones such as IOException or InterruptedException.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Consumes a JSON null and returns null, so the reader moves past it; otherwise nextString
     * returns the value, which Android's reader also allows for numbers.
     */
    public static final String readNullableString(JsonReader jsonReader) throws IOException {
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
            return null;
        }
        return jsonReader.nextString();
    }

    /**
     * Checks run on 24 threads. Each result lands at its input index, so output order matches
     * input order whatever the finishing order. If the 40-minute wait runs out, unfinished slots
     * hold the channel marked down with GONE, the checker's own default.
     */
    public static ArrayList checkStreams(ArrayList list, OkHttpClient httpClient, ConcurrentHashMap hostFailures, Set aliveHosts, int progressBase) throws InterruptedException {
        int size = list.size();
        Pair[] results = new Pair[size];
        // Tasks write into the shared results array, each at its own index, and bump doneCounter
        // as they finish.
        ExecutorService executor = Executors.newFixedThreadPool(24, new CatalogThreadFactory());
        AtomicInteger doneCounter = new AtomicInteger(0);
        int index = 0;
        for (Object item : list) {
            int nextIndex = index + 1;
            if (index < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            executor.execute(new PlaylistHostChecker((Channel) item, httpClient, hostFailures, aliveHosts, results, index, doneCounter, progressBase));
            index = nextIndex;
        }
        // shutdown accepts no new tasks but lets the queued checks run to the end.
        executor.shutdown();
        executor.awaitTermination(40L, TimeUnit.MINUTES);
        ArrayList checked = new ArrayList(size);
        for (int k = 0; k < size; k++) {
            Pair pair = results[k];
            // Mask 63 sets bit 0x20 but not 0x40, so the copy keeps its URLs and takes the status
            // "down".
            checked.add(pair != null ? pair : new Pair(Channel.copy((Channel) list.get(k), null, "down", 63), HostState.GONE));
        }
        return checked;
    }

    public static OkHttpClient buildClient(long seconds) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        builder.connectTimeout(seconds, timeUnit);
        builder.readTimeout(seconds, timeUnit);
        // The call timeout is two seconds longer than connect and read, so 5 seconds gives a
        // 7-second limit on the whole call, redirects included.
        builder.callTimeout(seconds + 2, timeUnit);
        builder.followRedirects(true);
        return builder.build();
    }

    public static ArrayList fetchJsonList(OkHttpClient httpClient, String path, Function1 resultCallback) throws IOException {
        ArrayList arrayList = new ArrayList();
        Request.Builder requestBuilder = new Request.Builder();
        // Every list comes from the same base URL, with path appended.
        requestBuilder.url("https://iptv-org.github.io/api/".concat(path));
        Request request = requestBuilder.build();
        Response response = httpClient.newCall(request).execute();
        int code = response.code();
        try {
            // Any status outside 200 to 299 throws with the code, and the response is closed on
            // the way out.
            if (200 > code || code >= 300) {
                throw new IllegalStateException("HTTP " + code);
            }
            ResponseBody responseBody = response.body();
            InputStream inputStream = responseBody.source().inputStream();
            Charset charset = StandardCharsets.UTF_8;
            JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream, charset));
            try {
                // Expects a top-level JSON array. The callback gets the reader at each element and
                // must consume exactly that element, and a null result is skipped.
                jsonReader.beginArray();
                while (jsonReader.hasNext()) {
                    Object item = resultCallback.invoke(jsonReader);
                    if (item != null) {
                        arrayList.add(item);
                    }
                }
                jsonReader.endArray();
            } catch (Throwable readError) {
                // closeFinally closes the reader and, if closing also fails, attaches that error
                // to readError as suppressed.
                CloseableKt.closeFinally(jsonReader, readError);
                throw readError;
            }
            CloseableKt.closeFinally(jsonReader, null);
        } catch (Throwable error) {
            CloseableKt.closeFinally(response, error);
            throw error;
        }
        CloseableKt.closeFinally(response, null);
        return arrayList;
    }

    public static boolean isUpdating() {
        // Only these two states count as a run in progress; IDLE, DONE and FAILED allow a new
        // start.
        return state == UpdateState.DOWNLOADING || state == UpdateState.CHECKING;
    }

    public static void start(Context owner) {
        // A second start while a run is in progress does nothing.
        if (isUpdating()) return;
        // The application context is passed on, so the background thread holds no Activity.
        Context appContext = owner.getApplicationContext();
        cancelled = false;
        state = UpdateState.DOWNLOADING;
        // Progress is reset before the listener callback is posted, so the main thread sees zeroes.
        progress = 0;
        total = 0;
        mainHandler.post(new CallbackRunner(0));
        // Starts a non-daemon thread named catalog-update; a priority of -1 leaves the default
        // priority.
        kotlin.concurrent.ThreadsKt.thread(true, false, null, "catalog-update", -1, (Function0) new TaskFunction(3, appContext));
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
