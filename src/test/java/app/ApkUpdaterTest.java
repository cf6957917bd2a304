/*
 * Robolectric tests of the ApkUpdater singleton, its download receiver and the install activity,
 * run against shadowed DownloadManager, PackageManager and NotificationManager. Before each test
 * the installed app gets signing key "app-key". The helper apk writes a one-byte file and
 * registers archive info for its path, so the updater's package checks see the chosen version,
 * code and key without a real APK. status sets a DownloadManager request's state by id, and the
 * tests read the updater's "background_apk_updater" preferences directly. The download ids these
 * tests expect start at 0 and go up by one with each enqueue.
 */
package app;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import app.updater.ApkUpdater;
import kz.zaltavia.background_apk_updater.ApkDownloadReceiver;
import kz.zaltavia.background_apk_updater.InstallUpdateActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterTest {
    static final String URL = "https://127.0.0.1/telegei.apk";
    static final String FALLBACK = "https://127.0.0.1/fallback.apk";
    final Application context = RuntimeEnvironment.getApplication();
    final ApkUpdater updater = ApkUpdater.INSTANCE;
    ShadowPackageManager packages;

    /**
     * The one signature is set as both the current and the past certificates, so the key reads the
     * same whichever list is checked.
     */
    static SigningInfo signing(String certificate) {
        SigningInfo info = new SigningInfo();
        Signature[] signatures = {new Signature(certificate.getBytes())};
        shadowOf(info).setSignatures(signatures);
        shadowOf(info).setPastSigningCertificates(signatures);
        return info;
    }

    @Before
    public void installed() {
        packages = shadowOf(context.getPackageManager());
        // Every test starts from an installed package signed with "app-key", which is the key a
        // downloaded archive has to match.
        packages.getInternalMutablePackageInfo(context.getPackageName()).signingInfo = signing("app-key");
    }

    SharedPreferences prefs() {
        return context.getSharedPreferences("background_apk_updater", Context.MODE_PRIVATE);
    }

    /** Puts an APK of the given version, signed with the given key, at the path. */
    File apk(String path, String versionName, long versionCode, String key) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        // The content is a single byte; only the archive info registered below matters to the
        // checks.
        java.nio.file.Files.write(file.toPath(), new byte[]{1});
        PackageInfo archive = new PackageInfo();
        archive.packageName = context.getPackageName();
        archive.versionName = versionName;
        archive.setLongVersionCode(versionCode);
        archive.signingInfo = signing(key);
        // Reading archive info for this path now returns this version, code and key.
        packages.setPackageArchiveInfo(file.getPath(), archive);
        return file;
    }

    void status(long id, int status) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The shadow keeps each enqueued request by id, and the updater's next query reads the
        // status set here.
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(status);
    }

    @Test
    public void startDownloadEnqueuesAndStoresTheState() {
        // The ftp URL gives "failed" and enqueues nothing, since the next enqueue still gets id 0.
        assertEquals("failed", updater.startDownload(context, "ftp://127.0.0.1/a.apk", "2.0.0", 2L, FALLBACK));
        assertEquals("enqueued", updater.startDownload(context, URL, "2.0.0", 2L, FALLBACK));
        assertEquals(0L, prefs().getLong("download_id", -1L));
        assertEquals("2.0.0", prefs().getString("version", null));
        // The destination name is built from version and code: telegei-2.0.0_2.apk.
        assertTrue(prefs().getString("destination_path", "").endsWith("telegei-2.0.0_2.apk"));
        status(0L, DownloadManager.STATUS_RUNNING);
        // Asking again for the same version while its request is running gives "downloading" and
        // does not enqueue again.
        assertEquals("downloading", updater.startDownload(context, URL, "2.0.0", 2L, FALLBACK));
    }

    @Test
    public void statusFollowsDownloadManagerAndChecksTheApk() throws Exception {
        // The requested version has a "+2" suffix, yet an archive with versionName "2.0.0" and
        // code 2 is accepted further down.
        updater.startDownload(context, URL, "2.0.0+2", 2L, FALLBACK);
        status(0L, DownloadManager.STATUS_PENDING);
        // PENDING is reported as "downloading", just as RUNNING is.
        assertEquals("downloading", updater.getDownloadStatus(context));
        status(0L, DownloadManager.STATUS_FAILED);
        assertEquals("failed", updater.getDownloadStatus(context));
        status(0L, DownloadManager.STATUS_SUCCESSFUL);
        String path = prefs().getString("destination_path", null);
        apk(path, "2.0.0", 2L, "other-key");
        // A successful download whose archive is signed with another key is "invalidPackage".
        assertEquals("invalidPackage", updater.getDownloadStatus(context));
        apk(path, "2.0.0", 3L, "app-key");
        // The right key with code 3 instead of the requested 2 is also refused, so the version
        // code has to match exactly.
        assertEquals("invalidPackage", updater.getDownloadStatus(context));
        apk(path, "2.0.0", 2L, "app-key");
        assertEquals("downloaded", updater.getDownloadStatus(context));
    }

    @Test
    public void anInstalledVersionEqualOrNewerIsRefusedAndAVerifiedFileIsReused() throws Exception {
        // Version codes 1 and 0 both give "invalidPackage".
        assertEquals("invalidPackage", updater.startDownload(context, URL, "1.0.0", 1L, FALLBACK));
        assertEquals("invalidPackage", updater.startDownload(context, URL, "1.0.0", 0L, FALLBACK));
        File downloads = context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS);
        // A matching archive is already at the path the updater would download to for 3.0.0, code
        // 3.
        apk(new File(downloads, "telegei-3.0.0_3.apk").getPath(), "3.0.0", 3L, "app-key");
        assertEquals("downloaded", updater.startDownload(context, URL, "3.0.0", 3L, FALLBACK));
        // The default here is 0, so the -1 read back was stored when the existing file was reused
        // instead of enqueued.
        assertEquals(-1L, prefs().getLong("download_id", 0L));
        assertEquals("downloaded", updater.getDownloadStatus(context));
    }

    @Test
    public void cancelClearsTheStateAndTheNotification() {
        updater.startDownload(context, URL, "2.0.0", 2L, FALLBACK);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification under id 9021 stands in for the updater's own; cancelDownload has to
        // remove it.
        notifications.notify(9021, new Notification());
        updater.cancelDownload(context);
        // Cancel removes every preference, after which the status reads "failed".
        assertTrue(prefs().getAll().isEmpty());
        assertNull(shadowOf(notifications).getNotification(9021));
        assertEquals("failed", updater.getDownloadStatus(context));
    }

    @Test
    public void installUpdateOpensTheActivityWhichHandsTheApkToTheInstaller() throws Exception {
        // A null path returns false, and no activity is started.
        assertFalse(updater.installUpdate(context, null));
        // The file sits in the app's external "Download" directory, which the content URI below
        // maps under apk_downloads.
        File file = apk(new File(context.getExternalFilesDir("Download"), "telegei-2.0.0_2.apk").getPath(), "2.0.0", 2L, "app-key");
        assertTrue(updater.installUpdate(context, file.getPath()));
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(InstallUpdateActivity.class.getName(), opened.getComponent().getClassName());

        // Without permission to install packages, the activity first asks for it through
        // ACTION_MANAGE_UNKNOWN_APP_SOURCES with request code 9022.
        InstallUpdateActivity asking = Robolectric.buildActivity(InstallUpdateActivity.class, opened).create().get();
        org.robolectric.shadows.ShadowActivity.IntentForResult grant = shadowOf(asking).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, grant.intent.getAction());
        assertEquals(9022, grant.requestCode);

        // Once installs are allowed, a newly created activity passes the file provider URI to an
        // ACTION_VIEW intent and finishes itself.
        packages.setCanRequestPackageInstalls(true);
        InstallUpdateActivity installing = Robolectric.buildActivity(InstallUpdateActivity.class, opened).create().get();
        Intent installer = shadowOf(installing).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://" + context.getPackageName() + ".background_apk_updater.fileprovider/apk_downloads/telegei-2.0.0_2.apk",
                installer.getData().toString());
        assertTrue(installing.isFinishing());
    }

    @Test
    public void aCompletedDownloadIsAnnouncedAndAFailedOneRetriedFromTheFallback() throws Exception {
        shadowOf(context).grantPermissions("android.permission.POST_NOTIFICATIONS");
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        updater.startDownload(context, URL, "2.0.0", 2L, FALLBACK);
        ApkDownloadReceiver receiver = new ApkDownloadReceiver();
        Intent other = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L);
        // A completion broadcast for id 7, which is not tracked, leaves the stored state as it
        // was.
        receiver.onReceive(context, other);
        assertEquals(URL, prefs().getString("url", null));

        status(0L, DownloadManager.STATUS_FAILED);
        // When the tracked download 0 fails, the receiver enqueues again from the fallback, which
        // becomes the stored url and gets id 1.
        receiver.onReceive(context, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        assertEquals(FALLBACK, prefs().getString("url", null));
        assertEquals(1L, prefs().getLong("download_id", -1L));

        status(1L, DownloadManager.STATUS_SUCCESSFUL);
        apk(prefs().getString("destination_path", null), "2.0.0", 2L, "app-key");
        // Success for id 1 with a valid archive posts notification 9021, with the version in its
        // title.
        receiver.onReceive(context, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        Notification posted = shadowOf(notifications).getNotification(9021);
        assertNotNull(posted);
        assertEquals("Telegei 2.0.0 жүктелді", shadowOf(posted).getContentTitle().toString());
    }

    @Test
    public void aClickOnTheTrackedDownloadInstallsIt() throws Exception {
        updater.startDownload(context, URL, "2.0.0", 2L, FALLBACK);
        status(0L, DownloadManager.STATUS_SUCCESSFUL);
        apk(prefs().getString("destination_path", null), "2.0.0", 2L, "app-key");
        ApkDownloadReceiver receiver = new ApkDownloadReceiver();
        // A click that lists only id 5 starts nothing; a click whose list also holds the tracked
        // id 0 opens the install activity.
        receiver.onReceive(context, new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)
                .putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[]{5L}));
        assertNull(shadowOf(context).getNextStartedActivity());
        receiver.onReceive(context, new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)
                .putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[]{5L, 0L}));
        assertEquals(InstallUpdateActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }
}
