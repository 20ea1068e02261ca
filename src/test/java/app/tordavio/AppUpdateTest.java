/*
 * Tests the app update flow against a local test server run by StandInServer. Each test sets the
 * server's manifest, runs a check or an install, and then asserts on the update preferences, the
 * cache files and the intents sent. reset starts every test from empty preferences and no files,
 * and standInDefaults restores the server afterwards.
 */
package app.tordavio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import app.tordavio.ui.UpdateManager;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

/** App update against the update stand-in: manifest check, download and verification, install and its result. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("tordavio_update", 0);
    /**
     * The verified download; its presence with a stored code makes a pending update.
     */
    final File apk = new File(app.getCacheDir(), "guncelleme.apk");
    /**
     * The partial download, which must not outlive a failed check.
     */
    final File part = new File(app.getCacheDir(), "guncelleme.part");
    long installed;

    @Before
    public void reset() throws Exception {
        StandInServer.start();
        UpdateManager.checkInProgress = false;
        prefs.edit().clear().commit();
        apk.delete();
        part.delete();
        // The running build's version code; the tests offer versions relative to it.
        installed = UpdateManager.installedVersionCode(app);
    }

    @After
    public void standInDefaults() {
        // Restores version 1 and an empty APK so later tests see no update.
        StandInServer.update.versionCode = StandInServer.update.minVersionCode = 1;
        StandInServer.update.apk = new byte[0];
    }

    void check(boolean force) throws Exception {
        UpdateManager.checkForUpdate(app, force);
        // Polls up to 200 × 50 ms, that is 10 s, for the background check to finish.
        for (int i = 0; i < 200 && UpdateManager.checkInProgress; i++) StartApp.settle(50);
        assertFalse("update check still running", UpdateManager.checkInProgress);
    }

    @Test
    public void apkNotSignedLikeTheAppIsRefused() throws Exception {
        // One above the installed code, so the check offers an update and downloads it.
        StandInServer.update.versionCode = (int) installed + 1;
        StandInServer.update.minVersionCode = 1;
        // Starts like a ZIP archive but carries no matching signature, so verification must reject
        // it.
        StandInServer.update.apk = "PK\3\4 an archive not signed like the app".getBytes();
        check(true);
        // The check still records its time, even though it installs nothing.
        assertTrue(prefs.getLong("checked", 0L) > 0L);
        assertFalse(part.exists());
        assertFalse(apk.exists());
        assertEquals(0, prefs.getInt("code", 0));
        assertNull(UpdateManager.readPendingUpdate(app));
    }

    @Test
    public void upToDateManifestDeletesStaleApkAndSavesMinimum() throws Exception {
        // Equal to the installed code, so the manifest offers nothing new.
        StandInServer.update.versionCode = (int) installed;
        StandInServer.update.minVersionCode = (int) installed - 3;
        // Any leftover APK is stale once the manifest shows nothing newer.
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        check(true);
        assertFalse(apk.exists());
        assertEquals((int) installed - 3, prefs.getInt("min", 0));

        // Checked less than a day ago: an unforced check does not run.
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        // Reset so the test can see whether a second check writes it again.
        prefs.edit().putInt("min", 0).commit();
        check(false);
        assertTrue(apk.exists());
        assertEquals(0, prefs.getInt("min", -1));
    }

    @Test
    public void pendingUpdateIsCommittedAndSuccessRestartsApp() throws Exception {
        // A stored code above the installed one, together with an existing APK, is what
        // readPendingUpdate reports.
        prefs.edit().putInt("code", (int) installed + 1).putString("name", "1.7.0").commit();
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        assertEquals("1.7.0", UpdateManager.readPendingUpdate(app).version);

        // Should open one installer session for this app's own package.
        UpdateManager.installApk(app);
        List<PackageInstaller.SessionInfo> sessions = app.getPackageManager().getPackageInstaller().getAllSessions();
        assertEquals(1, sessions.size());
        assertEquals(app.getPackageName(), sessions.get(0).getAppPackageName());
        // The commit's status goes to UpdateReceiver; the installer reports success there.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast is the install's status intent; a copy gets the success status added.
        Intent status = new Intent(sent.get(sent.size() - 1));
        assertEquals(UpdateReceiver.class.getName(), status.getComponent().getClassName());
        new UpdateReceiver().onReceive(app, status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertFalse(apk.exists());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The restart needs FLAG_ACTIVITY_NEW_TASK because it is started from a receiver rather
        // than from an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
