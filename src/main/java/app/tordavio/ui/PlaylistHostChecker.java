/*
 * Probes one channel's stream addresses in order and records whether any of them serves a
 * playlist; many of these tasks can run at once. Each task writes its own slot of the shared
 * result array as a pair of the updated channel and its HostState, then increments the shared
 * completion counter. Hosts are keyed as host:port. The shared alive set and per-host failure
 * counters let later tasks skip hosts that failed three or more times without ever answering.
 * Progress is posted to CatalogUpdater after every 25 finished tasks.
 */
package app.tordavio.ui;

import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import kotlin.jvm.internal.Intrinsics;

public final class PlaylistHostChecker implements Runnable {
    public final Channel channel;
    public final OkHttpClient http;
    /**
     * Failure counts per host:port key, shared by all tasks and created on the first failure.
     */
    public final ConcurrentHashMap hosts;
    /**
     * Host keys that have returned any HTTP response; such hosts are never skipped.
     */
    public final Set alive;
    /**
     * Shared results; this task writes only out[index].
     */
    public final Pair[] out;
    public final int index;
    public final AtomicInteger counter;
    public final int offset;

    public PlaylistHostChecker(Channel channel, OkHttpClient httpClient, ConcurrentHashMap hosts, Set alive, Pair[] out, int index, AtomicInteger counter, int offset) {
        this.channel = channel;
        this.http = httpClient;
        this.hosts = hosts;
        this.alive = alive;
        this.out = out;
        this.index = index;
        this.counter = counter;
        this.offset = offset;
    }

    @Override
    public final void run() {
        // Default result: the channel copied with status "down", kept when the task is cancelled
        // or no address works.
        Channel copy = Channel.copy(this.channel, null, "down", 63);
        HostState hostState = HostState.GONE;
        // When cancelled, no request is made, but the slot and counter are still filled so the
        // finished count stays complete.
        if (!CatalogUpdater.cancelled) {
            // the most telling failure seen so far: UNREACHABLE over BLOCKED over GONE
            HostState best = HostState.GONE;
            Iterator iterator = this.channel.urls.iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    hostState = best;
                    break;
                }
                String address = (String) iterator.next();
                HostState state;
                URL url = null;
                try {
                    url = new URL(address);
                } catch (Exception e) {
                    // malformed address, treated as gone
                }
                if (url == null) {
                    state = HostState.GONE;
                } else {
                    String host = url.getHost() + ':' + (url.getPort() > 0 ? url.getPort() : url.getDefaultPort());
                    AtomicInteger fail;
                    // Three or more counted failures with no response ever seen skips the request
                    // entirely.
                    if (!this.alive.contains(host) && (fail = (AtomicInteger) this.hosts.get(host)) != null && fail.get() >= 3) {
                        // host failed too often and never answered, skip the request
                        state = HostState.UNREACHABLE;
                    } else {
                        try {
                            Request.Builder requestBuilder = new Request.Builder();
                            requestBuilder.url(address);
                            requestBuilder.header("User-Agent", "TordaVio/1.0");
                            Request request = requestBuilder.build();
                            Response response = this.http.newCall(request).execute();
                            Throwable th = null;
                            try {
                                // Any response, whatever its status, marks the host as answering,
                                // which exempts it from the skip rule.
                                this.alive.add(host);
                                int code = response.code();
                                if (code == 200) {
                                    ResponseBody responseBody = response.body();
                                    String head = "";
                                    if (responseBody != null) {
                                        BufferedSource source = responseBody.source();
                                        if (source != null) {
                                            // Asks for up to 256 bytes; a shorter body leaves
                                            // fewer in the buffer, e.g. 100 bytes gives a snapshot
                                            // of min(256, 100) = 100.
                                            source.request(256L);
                                            Buffer buffer = source.getBuffer();
                                            long size = source.getBuffer().size();
                                            head = buffer.snapshot((int) Math.min(256L, size)).utf8();
                                        }
                                    }
                                    // A 200 counts as working only if the start of the body
                                    // contains the playlist header.
                                    state = head.contains("#EXTM3U") ? HostState.WORKING : HostState.GONE;
                                } else if (code == 401 || code == 403 || code == 451) {
                                    state = HostState.BLOCKED;
                                } else if (code == 404 || code == 410) {
                                    state = HostState.GONE;
                                } else {
                                    state = HostState.UNREACHABLE;
                                }
                            } catch (Throwable th2) {
                                th = th2;
                                throw th2;
                            } finally {
                                // Closes the response on every path and passes along the
                                // exception, if one was thrown.
                                kotlin.io.CloseableKt.closeFinally(response, th);
                            }
                        } catch (UnknownHostException e) {
                            // A name that doesn't resolve counts as gone and is not added to the
                            // failure count.
                            state = HostState.GONE;
                        } catch (Exception e) {
                            // putIfAbsent lets concurrent tasks share one counter per host; a task
                            // that loses the race uses the counter already stored.
                            Object failCount = this.hosts.get(host);
                            if (failCount == null) {
                                failCount = new AtomicInteger(0);
                                Object existing = this.hosts.putIfAbsent(host, failCount);
                                if (existing != null) {
                                    failCount = existing;
                                }
                            }
                            ((AtomicInteger) failCount).incrementAndGet();
                            state = HostState.UNREACHABLE;
                        }
                    }
                }
                if (state == HostState.WORKING) {
                    // put the working address first
                    List list = java.util.Collections.singletonList(address);
                    ArrayList others = new ArrayList<>();
                    for (Object other : this.channel.urls) {
                        if (!Intrinsics.areEqual(other, address)) {
                            others.add(other);
                        }
                    }
                    // Stores status "ok" with the reordered list; the remaining addresses are not
                    // probed.
                    copy = Channel.copy(this.channel, CollectionsKt.plus(list, others), "ok", 31);
                    hostState = HostState.WORKING;
                    break;
                }
                // Example: results GONE, BLOCKED, UNREACHABLE end with best UNREACHABLE; BLOCKED
                // followed by GONE stays BLOCKED.
                if (state == HostState.UNREACHABLE || (state == HostState.BLOCKED && best == HostState.GONE)) {
                    best = state;
                }
            }
        }
        this.out[this.index] = new Pair(copy, hostState);
        int done = this.counter.incrementAndGet();
        // report progress every 25 channels
        if (done % 25 == 0) {
            // Posts offset plus finished count, e.g. offset 100 with 50 done gives 150; a finished
            // count that isn't a multiple of 25 isn't posted from here.
            CatalogUpdater.progress = this.offset + done;
            CatalogUpdater.mainHandler.post(new CallbackRunner(0));
        }
    }
}
