package app.tordavio.ui;

import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Checks one channel's addresses and writes the result into its own slot of out; the hosts map and
 * alive set are shared by all workers in the run.
 */
public final class PlaylistHostChecker implements Runnable {
    public final Channel channel;
    public final H1.t_2 http;
    public final ConcurrentHashMap hosts;
    public final Set alive;
    public final q1.a_2[] out;
    public final int index;
    public final AtomicInteger counter;
    public final int offset;

    public PlaylistHostChecker(Channel channel, H1.t_2 httpClient, ConcurrentHashMap concurrentHashMap, Set set, q1.a_2[] pairArr, int i, AtomicInteger atomicInteger, int i2) {
        this.channel = channel;
        this.http = httpClient;
        this.hosts = concurrentHashMap;
        this.alive = set;
        this.out = pairArr;
        this.index = i;
        this.counter = atomicInteger;
        this.offset = i2;
    }

    @Override
    public final void run() {
        // The default result is the channel marked down with GONE; it stands when cancelled or
        // when no address works.
        Channel copy = Channel.copy(this.channel, null, "down", 63);
        HostState hostState = HostState.GONE;
        if (!CatalogUpdater.cancelled) {
            // the most telling failure seen so far: UNREACHABLE over BLOCKED over GONE
            HostState best = HostState.GONE;
            Iterator iterator = this.channel.urls.iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    hostState = best;
                    break;
                }
                String str3 = (String) iterator.next();
                HostState state;
                URL url = null;
                try {
                    url = new URL(str3);
                } catch (Exception e) {
                    // malformed address, treated as gone
                }
                if (url == null) {
                    state = HostState.GONE;
                } else {
                    // Hosts are keyed with an explicit port, so an http address without a port is
                    // keyed as host:80 and its https twin as host:443.
                    String host = url.getHost() + ':' + (url.getPort() > 0 ? url.getPort() : url.getDefaultPort());
                    AtomicInteger fail;
                    // Skipping starts once three requests to a host have failed, unless that host
                    // already answered once in this run.
                    if (!this.alive.contains(host) && (fail = (AtomicInteger) this.hosts.get(host)) != null && fail.get() >= 3) {
                        // host failed too often and never answered, skip the request
                        state = HostState.UNREACHABLE;
                    } else {
                        try {
                            H1.v_2 requestBuilder = new H1.v_2();
                            requestBuilder.d(str3);
                            requestBuilder.b("User-Agent", "TordaVio/1.0");
                            H1.w_2 build = requestBuilder.a();
                            H1.y_2 execute = new L1.j_2(this.http, build, false).e();
                            Throwable th = null;
                            try {
                                // Any HTTP response, even an error status, proves the host answers
                                // and lifts it out of the failure skip.
                                this.alive.add(host);
                                int code = execute.f;
                                if (code == 200) {
                                    H1.z_2 responseBody = execute.o;
                                    String head = "";
                                    if (responseBody != null) {
                                        V1.k_2 source = responseBody.B();
                                        if (source != null) {
                                            // At most 256 bytes are read; a 200 reply counts as
                                            // working only when that head passes the #EXTM3U
                                            // check, otherwise the address is treated as gone.
                                            source.n(256L);
                                            V1.i_2 buffer = source.a();
                                            long size = source.a().b;
                                            head = buffer.H((int) Math.min(256L, size)).j();
                                        }
                                    }
                                    state = G1.d_2.q0(head, "#EXTM3U") ? HostState.WORKING : HostState.GONE;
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
                                android.support.v4.media.session.b_2.g(execute, th);
                            }
                        } catch (UnknownHostException e) {
                            // A name that does not resolve counts as gone and does not add to the
                            // host's failure count.
                            state = HostState.GONE;
                        } catch (Exception e) {
                            // putIfAbsent keeps one counter per host when two workers fail on it
                            // at once; the loser of the race increments the existing counter.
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
                    List list = P1.l_2.y(str3);
                    Iterable urls = this.channel.urls;
                    ArrayList others = new ArrayList<>();
                    for (Object other : urls) {
                        if (!C1.d_2.a((String) other, str3)) {
                            others.add(other);
                        }
                    }
                    copy = Channel.copy(this.channel, r1.g.a0(list, others), "ok", 31);
                    hostState = HostState.WORKING;
                    // The first working address ends the search; later addresses are not
                    // requested.
                    break;
                }
                if (state == HostState.UNREACHABLE || (state == HostState.BLOCKED && best == HostState.GONE)) {
                    best = state;
                }
            }
        }
        this.out[this.index] = new q1.a_2(copy, hostState);
        // done counts completions within this batch; offset turns it into overall progress, e.g.
        // offset 100 and the 50th completion give 150.
        int done = this.counter.incrementAndGet();
        // report progress every 25 channels
        if (done % 25 == 0) {
            CatalogUpdater.progress = this.offset + done;
            UpdateState state = CatalogUpdater.state;
            CatalogUpdater.mainHandler.post(new ProgressNotifier(0));
        }
    }
}
