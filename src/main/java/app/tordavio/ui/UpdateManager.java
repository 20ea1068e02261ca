/*
 * Finds, checks and installs app updates through static state. checkForUpdate starts a background
 * task with the update preferences at most daily. readPendingUpdate treats the cached APK as
 * pending only while the stored "code" is above installedVersionCode, and installApk copies that
 * file into a PackageInstaller session whose result comes back as a broadcast to UpdateReceiver.
 * verifyApk accepts a file only after its hash, package name, version and signers all match, with
 * the signers compared through signingDigests. onActivityStopped counts down startedActivities and
 * may post a delayed retry.
 */
package app.tordavio.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import kotlin.io.CloseableKt;

import app.tordavio.UpdateReceiver;
import kotlin.collections.CollectionsKt;
import java.util.Collections;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import holders.ValueHolder;
import okhttp3.OkHttpClient;
import runnables.RetryRunnable;
import kotlin.jvm.internal.Intrinsics;
import kotlin.concurrent.ThreadsKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Coordinates update checks, APK verification and installation through static state shared by all
 * callers. The preferences file "tordavio_update" holds the keys "checked", "code" and "name".
 */
public final class UpdateManager {
    /**
     * One client is shared by every caller, with a 15 s connect timeout and a 30 s read timeout
     * set once in the static block below.
     */
    public static final OkHttpClient httpClient;
    /**
     * Volatile so a value written on one thread is seen on others. While it is true,
     * checkForUpdate returns at once.
     */
    public static volatile boolean checkInProgress;
    public static volatile Function0 updateListener;
    /**
     * Lowered and clamped at 0 by onActivityStopped, which acts when it reaches 0.
     */
    public static int startedActivities;

    static {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        long shortTimeoutSeconds = 15;
        Intrinsics.checkNotNullParameter(timeUnit, "unit");
        httpClientBuilder.connectTimeout(shortTimeoutSeconds, timeUnit);
        long longTimeoutSeconds = 30;
        httpClientBuilder.readTimeout(longTimeoutSeconds, timeUnit);
        httpClient = new OkHttpClient(httpClientBuilder);
    }

    // Starts a background update check at most once a day unless forced.
    public static void checkForUpdate(Context context, boolean force) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The application context is kept so the background task does not hold the passed context,
        // which may be an activity.
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNull(applicationContext);
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("tordavio_update", Context.MODE_PRIVATE);
        // This test comes before the daily one, so even a forced check is ignored while one is
        // marked in progress.
        if (checkInProgress) {
            return;
        }
        // At most once a day. With no stored "checked" time, the difference is the whole
        // current epoch time, so the first check always runs.
        if (force || System.currentTimeMillis() - sharedPreferences.getLong("checked", 0L) >= DateUtils.DAY_IN_MILLIS) {
            checkInProgress = true;
            // The thread starts at once as a non-daemon thread named "update-check" with default
            // priority. The flag is set first, so a second call made meanwhile returns early.
            ThreadsKt.thread(true, false, null, "update-check", -1, new BackgroundTask(sharedPreferences, 6, applicationContext));
        }
    }

    // Accepts the APK only if its SHA-256, package name, version and signers match.
    public static final boolean verifyApk(Context context, File file, String expectedSha256, int versionCode)
            throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        InputStream inputStream;
        // The whole file is hashed in 64 KiB chunks before any package parsing, so a hash mismatch
        // returns false without reading the archive.
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        InputStream fileInputStream = new FileInputStream(file);
        try {
            inputStream = fileInputStream;
            byte[] buffer = new byte[65536];
            while (true) {
                int read = inputStream.read(buffer);
                if (read < 0) {
                    break;
                } else {
                    messageDigest.update(buffer, 0, read);
                }
            }
        } catch (Throwable error) {
            try {
                throw error;
            } catch (Throwable rethrown) {
                // The stream is closed, with any close failure added as suppressed to the read
                // error, and that error is rethrown. A read failure therefore propagates instead
                // of returning false.
                CloseableKt.closeFinally(fileInputStream, error);
                throw rethrown;
            }
        }
        CloseableKt.closeFinally(fileInputStream, null);
        byte[] digest = messageDigest.digest();
        Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
        // DIGEST_HEX_2 writes each byte as two lowercase hex digits with no separator, and limit
        // -1 means no truncation, so a 32-byte digest becomes 64 characters.
        String digestHex = ArraysKt.joinToString(digest, "", "", "", -1, "...", ValueConverter.DIGEST_HEX_2);
        // Lowercasing lets an uppercase expected hash match. Nothing is trimmed, so surrounding
        // spaces make the comparison fail.
        String expected = expectedSha256.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(expected, "toLowerCase(...)");
        if (!Intrinsics.areEqual(digestHex, expected)) {
            return false;
        }
        int sdkInt = Build.VERSION.SDK_INT;
        PackageManager packageManager = context.getPackageManager();
        String absolutePath = file.getAbsolutePath();
        // The same API-dependent flag value is used for the archive here and for the installed
        // package below, so both expose the same signature fields to signingDigests.
        PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(absolutePath, sdkInt < 28 ? 64 : 134217792);
        if (packageArchiveInfo != null && Intrinsics.areEqual(packageArchiveInfo.packageName, context.getPackageName())) {
            // The archive's version must equal the expected code and also exceed the installed
            // one. Expected 42 with archive 42 passes over installed 41 but fails over installed
            // 42.
            if ((sdkInt < 28 ? packageArchiveInfo.versionCode : packageArchiveInfo.getLongVersionCode()) == versionCode && (sdkInt < 28 ? packageArchiveInfo.versionCode : packageArchiveInfo.getLongVersionCode()) > installedVersionCode(context)) {
                // If the running package cannot be found, NameNotFoundException propagates to the
                // caller.
                Set installedDigests = signingDigests(packageManager.getPackageInfo(context.getPackageName(), sdkInt < 28 ? 64 : 134217792));
                Set archiveDigests = signingDigests(packageArchiveInfo);
                // Two empty sets would compare equal, so both must be non-empty before the sets
                // are compared.
                return !archiveDigests.isEmpty() && !installedDigests.isEmpty() && Intrinsics.areEqual(installedDigests, archiveDigests);
            }
        }
        return false;
    }

    /**
     * Reads the running app's own version code: the long form from API 28, and the int field
     * before that. Any failure is rethrown unchecked.
     */
    public static long installedVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            Intrinsics.checkNotNullExpressionValue(packageInfo, "getPackageInfo(...)");
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Streams the downloaded APK into a package installer session and commits it.
    public static void installApk(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNull(applicationContext);
        // Returning here sends nothing to UpdateReceiver. Only failures inside the try below
        // report a failure.
        ValueHolder pendingUpdate = readPendingUpdate(applicationContext);
        if (pendingUpdate == null) {
            return;
        }
        // Any exception from here on ends the install attempt and is handled like the installer's
        // own failure status.
        try {
            File file = pendingUpdate.payload;
            PackageInstaller packageInstaller = applicationContext.getPackageManager().getPackageInstaller();
            Intrinsics.checkNotNullExpressionValue(packageInstaller, "getPackageInstaller(...)");
            // The declared size lets the installer check free space before the copy.
            PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            sessionParams.setAppPackageName(applicationContext.getPackageName());
            sessionParams.setSize(file.length());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From API 31 the session asks to install without a user prompt, but the system
                // may still prompt when its conditions for that are not met.
                sessionParams.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            }
            int sessionId = packageInstaller.createSession(sessionParams);
            PackageInstaller.Session openSession = packageInstaller.openSession(sessionId);
            try {
                // The session entry "tordavio" is written from offset 0, with the file's length as
                // its declared size.
                OutputStream openWrite = openSession.openWrite("tordavio", 0L, file.length());
                try {
                    InputStream fileInputStream = new FileInputStream(file);
                    try {
                        Intrinsics.checkNotNull(openWrite);
                        byte[] buffer = new byte[65536];
                        while (true) {
                            int read = fileInputStream.read(buffer);
                            if (read < 0) {
                                break;
                            } else {
                                openWrite.write(buffer, 0, read);
                            }
                        }
                    } catch (Throwable error) {
                        try {
                            throw error;
                        } finally {
                            CloseableKt.closeFinally(fileInputStream, error);
                        }
                    }
                    CloseableKt.closeFinally(fileInputStream, null);
                    // fsync makes the written bytes durable before the stream is closed and the
                    // session is committed.
                    openSession.fsync(openWrite);
                } catch (Throwable error) {
                    try {
                        throw error;
                    } finally {
                        CloseableKt.closeFinally(openWrite, error);
                    }
                }
                CloseableKt.closeFinally(openWrite, null);
                Intent intent = new Intent(applicationContext, UpdateReceiver.class);
                intent.setPackage(applicationContext.getPackageName());
                Intrinsics.checkNotNullExpressionValue(intent, "setPackage(...)");
                // Using the session id as request code gives each session its own broadcast.
                // From API 31 a mutability flag is mandatory, and FLAG_MUTABLE lets the installer
                // add its status extras.
                PendingIntent broadcast = PendingIntent.getBroadcast(applicationContext, sessionId, intent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
                // commit returns without waiting, and the install result arrives later as a
                // broadcast through the pending intent.
                openSession.commit(broadcast.getIntentSender());
            } catch (Throwable error) {
                try {
                    // A session that failed is abandoned, so its staged data does not stay allocated.
                    openSession.abandon();
                    throw error;
                } finally {
                    CloseableKt.closeFinally(openSession, error);
                }
            }
            CloseableKt.closeFinally(openSession, null);
        } catch (Exception failure) {
            // An intent without a status reads as STATUS_FAILURE in UpdateReceiver.
            new UpdateReceiver().onReceive(applicationContext, new Intent());
        }
    }

    /**
     * Decrements startedActivities, never below 0. It acts only when the count reaches 0 on API 31+,
     * posting RetryRunnable on the main thread after 1.5 s. Starting from 2, the first call only
     * lowers it to 1; starting from 1 or 0, the call posts.
     */
    public static void onActivityStopped(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        int remaining = Math.max(0, startedActivities - 1);
        startedActivities = remaining;
        if (remaining > 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        Context applicationContext = context.getApplicationContext();
        // The application context is passed so the delayed runnable does not keep the stopping
        // activity.
        new Handler(Looper.getMainLooper()).postDelayed(new RetryRunnable(applicationContext, 2), 1500L);
    }

    // Returns the cached update if it is newer than the installed version, else deletes the cached file.
    public static ValueHolder readPendingUpdate(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences sharedPreferences = context.getSharedPreferences("tordavio_update", Context.MODE_PRIVATE);
        // With no stored "code" the value is 0, which cannot exceed an installed version code of 0
        // or more.
        int code = sharedPreferences.getInt("code", 0);
        File file = new File(context.getCacheDir(), "guncelleme.apk");
        // Both conditions must hold. Stored 42 with installed 41 and the file present is pending,
        // but stored 42 with installed 42 falls through and the file is deleted.
        if (code > installedVersionCode(context) && file.exists()) {
            String versionName = sharedPreferences.getString("name", "");
            if (versionName == null) {
                versionName = "";
            }
            // The holder carries the version name, and the file as payload, which installApk
            // reads.
            return new ValueHolder(versionName, 20, file);
        }
        // A leftover file is removed whether its stored code is old or no code was stored at all.
        if (file.exists()) {
            file.delete();
        }
        return null;
    }

    // SHA-256 hex digests of the package's signing certificates.
    public static Set signingDigests(PackageInfo packageInfo) throws NoSuchAlgorithmException {
        if (packageInfo == null) {
            return Collections.emptySet();
        }
        ArrayList certificates = new ArrayList();
        int sdkInt = Build.VERSION.SDK_INT;
        // From API 28 signingInfo is used. With multiple signers it gives the current APK signers;
        // otherwise it gives the signing certificate history, which can include earlier rotated
        // certificates.
        if (sdkInt >= 28) {
            SigningInfo signingInfo = packageInfo.signingInfo;
            Signature[] signers = null;
            if (signingInfo != null) {
                if (signingInfo.hasMultipleSigners()) {
                    signers = signingInfo.getApkContentsSigners();
                } else {
                    signers = signingInfo.getSigningCertificateHistory();
                }
            }
            if (signers != null) {
                int length = signers.length;
                for (int index = 0; index < length; index++) {
                    certificates.add(signers[index].toByteArray());
                }
            }
        }
        // The older signatures field is the fallback below API 28 and whenever signingInfo gave no
        // certificates.
        if (certificates.isEmpty()) {
            Signature[] signatures = packageInfo.signatures;
            if (signatures != null) {
                int count = signatures.length;
                for (int index = 0; index < count; index++) {
                    certificates.add(signatures[index].toByteArray());
                }
            }
        }
        ArrayList digests = new ArrayList(certificates.size());
        Iterator it = certificates.iterator();
        while (it.hasNext()) {
            // Each certificate gets a fresh SHA-256 instance and becomes 64 lowercase hex
            // characters via DIGEST_HEX.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((byte[]) it.next());
            Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
            digests.add(ArraysKt.joinToString(digest, "", "", "", -1, "...", ValueConverter.DIGEST_HEX));
        }
        // As a set, order and repeats do not affect the equality test in verifyApk.
        return CollectionsKt.toSet(digests);
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
