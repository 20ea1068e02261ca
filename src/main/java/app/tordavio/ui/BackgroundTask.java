/*
 * Runs the background job selected by state, with target and arg carrying the objects that job
 * needs. State 0 checks a stored license id with the license API and asks for a device trial when
 * none remains. State 1 loads the channel catalog for the main screen. State 3 listens on a socket
 * and hands each accepted connection to a new state 2 task. States 4 and 5 only post work to an
 * activity's handler, and any other state checks for and downloads an app update. The license and
 * update jobs clear their busy flag and post a completion to the main thread on success and on
 * exceptions.
 */
package app.tordavio.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import kotlin.io.CloseableKt;

import actions.MainThreadAction;
import api.ApiResponse;
import app.tordavio.MainActivity;
import app.tordavio.PlayerActivity;
import app.tordavio.SettingsActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Implements Kotlin's Function0 so one instance can be handed to thread helpers and handlers;
 * invoke() dispatches on state and returns Unit.
 */
public final class BackgroundTask extends Lambda implements Function0 {
    /**
     * Picks the job in invoke(); every value other than 0 to 5 runs the update check.
     */
    public final int state;
    /**
     * The job's receiver: a Handler for state 0, the MainActivity for 1, a Context for 2, the lock
     * object for 3, the PlayerActivity or SettingsActivity for 4 and 5, and the SharedPreferences
     * for the update check.
     */
    public final Object target;
    /**
     * The job's input: the completion callback for state 0, the category to restore for 1, the
     * client Socket for 2, the Context passed on to each client task for 3, a string for 4, a
     * BooleanRef for 5, and the app Context for the update check.
     */
    public final Object arg;

    /**
     * Runs the optional callback first, then drains LicenseManager.reservedList. The list is
     * copied and cleared before the loop, so a listener that registers another listener while
     * running neither disturbs the iteration nor gets run now; it waits for the next call.
     */
    public static void notifyListeners(Function0 callback) {
        if (callback != null) {
            callback.invoke();
        }
        ArrayList listeners = LicenseManager.reservedList;
        ArrayList list = new ArrayList<>(listeners);
        listeners.clear();
        for (Function0 listener : (ArrayList<Function0>) list) {
            listener.invoke();
        }
    }

    /**
     * Reads the listener once into a local and invokes it; with no listener set nothing happens.
     */
    public static void runUpdateListener() {
        Function0 listener = UpdateManager.updateListener;
        if (listener != null) {
            listener.invoke();
        }
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.state) {
                // License refresh. refreshed records whether this run reached a settled answer,
                // and only then is lastRefresh advanced at the end, so failed runs leave the old
                // refresh time in place.
                case 0: {
                    try {
                        LicenseManager licenseManager = LicenseManager.instance;
                        String lid = LicenseManager.getPrefs().getString("lid", null);
                        String trial = "";
                        boolean refreshed;
                        if (lid != null) {
                            // The client clock is formatted in UTC with a literal Z, so the text
                            // does not depend on the device time zone.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            String clock = simpleDateFormat.format(new Date());
                            JSONObject base = LicenseManager.buildRequestBody();

                            String installId = LicenseManager.getInstallId();
                            StringBuilder dbKey = new StringBuilder()
                                    .append("db:")
                                    .append(installId);

                            // dbid is the SHA-256 hex of the text db: followed by the install id.
                            String dbid = LicenseManager.sha256Hex((dbKey).toString());
                            JSONObject request = base.put("lid", lid).put("dbid", dbid).put("clock", clock);
                            request.remove("product");

                            ApiResponse response = LicenseManager.postJson("/api/lisans/v2/yoklama", request);
                            JSONObject body = (JSONObject) response.body;
                            String machine;
                            if (body != null) {
                                machine = body.optString("machine");
                            } else {
                                machine = null;
                            }
                            // optString gives a non-null value whenever a body exists; this
                            // fallback covers a missing body so machine.length() below cannot
                            // throw.
                            if (machine == null) {
                                machine = "";
                            }
                            JSONObject statusBody = (JSONObject) response.body;
                            String statusToken;
                            if (statusBody != null) {
                                statusToken = statusBody.optString("status");
                            } else {
                                statusToken = null;
                            }
                            JSONObject status = licenseManager.decodeToken(statusToken);
                            // A 200 carrying a machine value activates the license here and
                            // activate's result becomes refreshed. A 200 with a valid status token
                            // for this same lid syncs the clock offset and clears the license, and
                            // a 404 clears it too. Any other reply keeps the license and leaves
                            // refreshed false.
                            if (response.code == 200 && machine.length() > 0) {
                                refreshed = LicenseManager.activate(machine);
                            } else {
                                // The status token counts only if it decodes, its typ is status
                                // and its lid equals the lid that was sent.
                                if (response.code != 200 || status == null || !Intrinsics.areEqual(status.optString("typ"), "status") || !Intrinsics.areEqual(status.optString("lid"), lid)) {
                                    if (response.code == 404) {
                                        refreshed = true;
                                        LicenseManager.clearLicense();
                                    } else {
                                        refreshed = false;
                                    }
                                } else {
                                    // The token's srvTime updates the monotonic clock offset
                                    // before the license is cleared.
                                    long serverTime = LicenseManager.parseIsoTime(status.optString("srvTime"));
                                    licenseManager.updateMonoOffset(serverTime);
                                    LicenseManager.clearLicense();
                                    refreshed = true;
                                }
                            }
                        } else {
                            // With no stored license id there is nothing to confirm, so this stage
                            // counts as refreshed.
                            refreshed = true;
                        }
                        // Preferences are read again instead of reusing lid because the branches
                        // above may have cleared the license; a trial is requested only when no
                        // lid remains.
                        if (!LicenseManager.getPrefs().contains("lid")) {
                            JSONObject request = LicenseManager.buildRequestBody();
                            ApiResponse trialResponse = LicenseManager.postJson("/api/lisans/v2/cihaz-denemesi", request);

                            JSONObject trialBody = (JSONObject) trialResponse.body;
                            String trialToken;
                            if (trialBody != null) {
                                trialToken = trialBody.optString("trial");
                            } else {
                                trialToken = null;
                            }
                            if (trialToken != null) {
                                trial = trialToken;
                            }
                            // trial stays empty when the reply has no token, and the empty string
                            // is what gets decoded.
                            JSONObject trialClaims = licenseManager.decodeToken(trial);

                            boolean limitReached;
                            // initialized becomes true only for a 429 whose body code is
                            // TRIAL_LIMIT; any other status, or a 429 with another code or no
                            // body, sets it false.
                            if (trialResponse.code == 429) {
                                JSONObject record = (JSONObject) trialResponse.body;
                                String code;
                                if (record != null) {
                                    code = record.optString("code");
                                } else {
                                    code = null;
                                }
                                if (!Intrinsics.areEqual(code, "TRIAL_LIMIT")) {
                                    limitReached = false;
                                } else {
                                    limitReached = true;
                                }
                            } else {
                                limitReached = false;
                            }
                            LicenseManager.initialized = limitReached;
                            // The trial token is stored only on a 200 whose decoded claims pass
                            // verifyClaims for the trial type; the exp claim is saved as ended and
                            // srvTime updates the clock offset.
                            if (trialResponse.code == 200 && LicenseManager.verifyClaims("trial", trialClaims)) {
                                Intrinsics.checkNotNull(trialClaims);
                                long trialTime = LicenseManager.parseIsoTime(trialClaims.optString("srvTime"));
                                licenseManager.updateMonoOffset(trialTime);
                                LicenseManager.getPrefs().edit().putString("trial", trial).putLong("ended", LicenseManager.parseIsoTime(trialClaims.optString("exp"))).apply();
                            } else {
                                // A failed trial request leaves the refresh time untouched.
                                refreshed = false;
                            }
                        }
                        // elapsedRealtime counts from boot, so lastRefresh is unaffected by
                        // changes to the wall clock.
                        if (refreshed) {
                            LicenseManager.lastRefresh = SystemClock.elapsedRealtime();
                        }
                    } catch (Exception e) {
                    } catch (Throwable th) {
                        // An Error runs the same cleanup as the normal path, so refreshing is
                        // cleared and the caller's callback is still posted before the Error
                        // propagates.
                        LicenseManager.refreshing = false;
                        LicenseManager.postToMain();
                        ((Handler) target).post(new DeferredCallback((Function0) arg, 2));
                        throw th;
                    }
                    // Reached after success or after any Exception, which the empty catch absorbs:
                    // refreshing is cleared, postToMain runs, and the callback from arg is posted
                    // to the Handler in target inside a DeferredCallback.
                    LicenseManager.refreshing = false;
                    LicenseManager.postToMain();
                    ((Handler) target).post(new DeferredCallback((Function0) arg, 2));
                    return Unit.INSTANCE;
                }
                case 1: {
                    // Catalog load for the main screen: ChannelStore is filled once under its
                    // lock, then the visible channels and their search keys go to the UI thread.
                    MainActivity mainActivity = (MainActivity) target;
                    // Holding the ChannelStore lock makes concurrent loads parse the catalog only
                    // once; a later call finds allChannels non-empty and goes straight to
                    // visibleChannels.
                    synchronized (ChannelStore.INSTANCE) {
                        if (ChannelStore.allChannels.isEmpty()) {
                            InputStream inputStream = mainActivity.getAssets().open("catalog.json");
                            Reader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                            // An InputStreamReader is never a BufferedReader, so this always wraps
                            // it with an 8192-character buffer.
                            BufferedReader bufferedReader = inputStreamReader instanceof BufferedReader ? (BufferedReader) inputStreamReader : new BufferedReader(inputStreamReader, 8192);
                            String text;
                            try {
                                text = TextStreamsKt.readText(bufferedReader);
                            } catch (Throwable th) {
                                try {
                                    throw th;
                                } finally {
                                    CloseableKt.closeFinally(bufferedReader, th);
                                }
                            }
                            CloseableKt.closeFinally(bufferedReader, null);
                            JSONObject json = new JSONObject(text);
                            File file = new File(mainActivity.getFilesDir(), "catalog.json");
                            JSONObject json2 = json;
                            // A saved copy replaces the bundled catalog when its generated_at is
                            // equal or later: saved 100 against bundled 90 uses the saved copy,
                            // saved 80 against bundled 90 keeps the bundled one.
                            if (file.exists()) {
                                try {
                                    String catalog = FilesKt.readText(file, StandardCharsets.UTF_8);
                                    JSONObject json3 = new JSONObject(catalog);
                                    long generatedAt = json3.optLong("generated_at");
                                    // The saved catalog wins unless the bundled one is newer.
                                    if (generatedAt >= json2.optLong("generated_at")) {
                                        json2 = json3;
                                    }
                                } catch (Exception e) {
                                    // A saved file that cannot be read or parsed falls back to the
                                    // bundled catalog.
                                    json2 = json;
                                }
                            }
                            ArrayList list = new ArrayList();
                            // Languages come from the bundled json object, while the stamp and
                            // channels below come from the catalog chosen above; a language
                            // without native_name shows its code.
                            JSONArray arrays = json.getJSONArray("languages");
                            int index = 0;
                            int count = arrays.length();
                            while (index < count) {
                                JSONObject json4 = arrays.getJSONObject(index);
                                String code = json4.getString("code");
                                String nativeName = json4.optString("native_name", json4.getString("code"));
                                list.add(new DubLanguage(code, nativeName));
                                ++index;
                            }
                            ChannelStore.dubLanguages = list;
                            ChannelStore.refreshStamp = json2.optLong("generated_at");
                            JSONArray array = json2.getJSONArray("channels");
                            ChannelStore.filterVisibleChannels(mainActivity, ChannelStore.parseChannels(array));
                        }
                    }
                    // visibleChannels is read after the lock is released, having been filled by
                    // this call or an earlier one.
                    List channels = ChannelStore.visibleChannels;
                    String[] keys = mainActivity.buildSearchKeys(channels);
                    String restoredCategory = (String) arg;
                    // This runs on a worker thread, so the screen update is posted with
                    // runOnUiThread together with the category to restore.
                    mainActivity.runOnUiThread(new DispatchRunnable(mainActivity, channels, keys, restoredCategory, 0));
                    return Unit.INSTANCE;
                }
                case 2: {
                    // Serves one accepted connection. The finally block closes the socket and
                    // releases the request slot even when handling throws, and a failure to close
                    // is ignored so the slot is still returned to the listener in state 3.
                    Socket client = (Socket) arg;
                    try {
                        Context app = (Context) target;
                        LocalServer.handleClient(app, client);
                    } finally {
                        try {
                            client.close();
                        } catch (Exception e) {
                        }
                        LocalServer.requestSlots.release();
                    }
                    return Unit.INSTANCE;
                }
                case 3: {
                    try {
                        // Listener loop: prepares the pairing session's proof list, opens port
                        // 8765 and accepts clients until the socket is closed.
                        PairingSession session = LocalServer.currentSession;
                        if (session != null) {
                            // Builds the lazily loaded list before clients are served.
                            session.expectedProofs.getValue();
                        }
                        ServerSocket serverSocket = new ServerSocket(8765);
                        // The socket is published under the target lock only if a session still
                        // exists; otherwise the new socket is closed at once so nothing is left
                        // listening.
                        synchronized (target) {
                            if (LocalServer.currentSession == null) { serverSocket.close(); return Unit.INSTANCE; } // the screen already closed
                            LocalServer.serverSocket = serverSocket;
                        }
                        // Once the socket is closed, accept() throws and the outer catch ends the
                        // task without error.
                        while (!serverSocket.isClosed()) {
                            Socket client = serverSocket.accept();
                            // requestSlots limits concurrent clients: with no free permit the
                            // connection is closed at once, otherwise a state 2 task serves it and
                            // releases the permit when done.
                            if (!LocalServer.requestSlots.tryAcquire()) {
                                try {
                                    client.close();
                                } catch (Exception e) {
                                }
                            } else {
                                Function0 task = new BackgroundTask((Context) arg, 2, client);
                                // Starts a non-daemon thread named phone-entry-client at default
                                // priority.
                                ThreadsKt.thread(true, false, null, "phone-entry-client", -1, task);
                            }
                        }
                    } catch (Exception e) {
                    }
                    return Unit.INSTANCE;
                }
                case 4: {
                    PlayerActivity playerActivity = (PlayerActivity) target;
                    // Only reposts work: the player's handler runs MainThreadAction code 9 with
                    // the string from arg.
                    playerActivity.handler.post(new MainThreadAction(playerActivity, 9, (String) arg));
                    return Unit.INSTANCE;
                }
                case 5: {
                    SettingsActivity settingsActivity = (SettingsActivity) target;
                    // Only reposts work: the settings handler runs MainThreadAction code 10 with
                    // the BooleanRef from arg and the activity.
                    settingsActivity.mainHandler.post(new MainThreadAction((Ref.BooleanRef) arg, 10, settingsActivity));
                    return Unit.INSTANCE;
                }
                default: {
                    // Update check. Each break update skips to the shared ending that clears
                    // checkInProgress and posts CallbackRunner to the main thread.
                    update:
                    try {
                        OkHttpClient httpClient = UpdateManager.httpClient;
                        Request.Builder builder = new Request.Builder();
                        builder.url("https://updates.example/tordavio/surum.json");
                        // no-cache asks for a fresh manifest rather than a cached reply.
                        builder.header("Cache-Control", "no-cache");
                        Request request = builder.build();
                        Response response = httpClient.newCall(request).execute();
                        String text;
                        try {
                            int code = response.code();
                            // A non-2xx status or an empty body ends the check before anything is
                            // recorded; the response is closed before each early exit.
                            if (200 > code || code >= 300) {
                                CloseableKt.closeFinally(response, null);
                                break update;
                            }
                            ResponseBody body = response.body();
                            if (body == null) {
                                CloseableKt.closeFinally(response, null);
                                break update;
                            }
                            text = body.string();
                        } catch (Throwable th) {
                            CloseableKt.closeFinally(response, th);
                            throw th;
                        }
                        CloseableKt.closeFinally(response, null);

                        JSONObject info = new JSONObject(text);
                        int versionCode = info.getInt("versionCode");
                        SharedPreferences prefs = (SharedPreferences) target;
                        // checked and min are saved as soon as the manifest parses, before any
                        // download decision; min is 0 when minVersionCode is missing.
                        prefs.edit().putLong("checked", System.currentTimeMillis()).putInt("min", info.optInt("minVersionCode", 0)).apply();
                        Context app = (Context) arg;
                        long installedVersionCode = UpdateManager.installedVersionCode(app);
                        // When the manifest version is not newer than the installed one, any
                        // leftover APK is deleted: manifest 41 with 41 installed deletes it, while
                        // manifest 42 goes on to download.
                        if (versionCode <= installedVersionCode) {
                            new File(app.getCacheDir(), "guncelleme.apk").delete();
                            break update;
                        }
                        String sha256 = info.getString("sha256");
                        File apkFile = new File(app.getCacheDir(), "guncelleme.apk");
                        // An earlier download is reused only when the stored code equals this
                        // version, the file exists and it verifies against the manifest hash.
                        if (prefs.getInt("code", 0) == versionCode && apkFile.exists()) {
                            Intrinsics.checkNotNull(sha256);
                            // The same version is already downloaded and valid.
                            if (UpdateManager.verifyApk(app, apkFile, sha256, versionCode)) {
                                break update;
                            }
                        }
                        // The url field is resolved against the manifest address, so a relative
                        // path lands beside the manifest and an absolute URL is used as given.
                        URL url = new URL(new URL("https://updates.example/tordavio/surum.json"), info.getString("url"));
                        String downloadUrl = url.toString();
                        // Bytes go to a .part file first so an incomplete or unverified download
                        // never replaces the current APK.
                        File partFile = new File(app.getCacheDir(), "guncelleme.part");
                        Request.Builder downloadBuilder = new Request.Builder();
                        downloadBuilder.url(downloadUrl);
                        Request downloadRequest = downloadBuilder.build();
                        Response download = httpClient.newCall(downloadRequest).execute();
                        boolean complete = false;
                        try {
                            int code = download.code();
                            if (200 <= code && code < 300) {
                                ResponseBody downloadBody = download.body();
                                // Downloads larger than 150 MiB are dropped.
                                if (downloadBody != null && downloadBody.contentLength() <= 157286400L) {
                                    FileOutputStream stream = new FileOutputStream(partFile);
                                    try {
                                        InputStream input = downloadBody.byteStream();
                                        byte[] buffer = new byte[65536];
                                        long total = 0L;
                                        while (true) {
                                            int read = input.read(buffer);
                                            // At end of stream the file is synced to disk before
                                            // being marked complete.
                                            if (read < 0) {
                                                stream.getFD().sync();
                                                complete = true;
                                                break;
                                            }
                                            total += (long) read;
                                            // Passing the limit stops the read with complete still
                                            // false, so the part file is not verified or renamed.
                                            if (total > 157286400L) {
                                                break;
                                            }
                                            stream.write(buffer, 0, read);
                                        }
                                    } catch (Throwable th) {
                                        CloseableKt.closeFinally(stream, th);
                                        throw th;
                                    }
                                    CloseableKt.closeFinally(stream, null);
                                }
                            }
                        } catch (Throwable th) {
                            CloseableKt.closeFinally(download, th);
                            throw th;
                        }
                        CloseableKt.closeFinally(download, null);
                        if (!complete) {
                            break update;
                        }
                        Intrinsics.checkNotNull(sha256);
                        // Only a verified part file becomes the APK: the old APK is deleted, the
                        // part file is renamed, and code and name are stored only if the rename
                        // succeeds, with name defaulting to the version code as text.
                        if (UpdateManager.verifyApk(app, partFile, sha256, versionCode)) {
                            apkFile.delete();
                            if (partFile.renameTo(apkFile)) {
                                prefs.edit().putInt("code", versionCode).putString("name", info.optString("versionName", String.valueOf(versionCode))).apply();
                            }
                        } else {
                            partFile.delete();
                        }
                    } catch (Exception e) {
                    } catch (Throwable th) {
                        // An Error still clears checkInProgress and posts the completion before
                        // propagating; Exceptions fall through to the same steps below.
                        UpdateManager.checkInProgress = false;
                        new Handler(Looper.getMainLooper()).post(new CallbackRunner(3));
                        throw th;
                    }
                    UpdateManager.checkInProgress = false;
                    new Handler(Looper.getMainLooper()).post(new CallbackRunner(3));
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable th) {
            // Lets checked exceptions out of invoke() without declaring or wrapping them.
            throw sneakyThrow(th);
        }
    }

    /**
     * General constructor; the order is target, state, arg, and the meaning of target and arg
     * depends on state.
     */
    public BackgroundTask(Object target, int state, Object arg) {
        super(0);
        this.state = state;
        this.target = target;
        this.arg = arg;
    }

    /**
     * Builds the listener job (state 3), which locks on LocalServer.INSTANCE and passes context to
     * each client task.
     */
    public BackgroundTask(Context context) {
        super(0);
        this.state = 3;
        this.target = LocalServer.INSTANCE;
        this.arg = context;
    }

    // Rethrows checked exceptions without wrapping them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
