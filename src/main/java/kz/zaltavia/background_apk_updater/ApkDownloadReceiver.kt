/*
 * Reacts to DownloadManager broadcasts for the one download whose id is saved under download_id in
 * the background_apk_updater preferences, and ignores broadcasts for any other id. A click on that
 * download's system notification starts installation through ApkUpdater. A successful completion
 * posts a notification that opens InstallUpdateActivity. A failed completion starts a new download
 * from the saved fallback URL, unless the target version is already installed. The id must be
 * saved before the download ends, or its completion is ignored.
 */
package kz.zaltavia.background_apk_updater

import app.updater.ApkUpdater

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

/** Handles DownloadManager completion and notification clicks for the background APK update download. */
class ApkDownloadReceiver : BroadcastReceiver() {

    /**
     * Intent extras: for [DownloadManager.ACTION_DOWNLOAD_COMPLETE], [DownloadManager.EXTRA_DOWNLOAD_ID];
     * for [DownloadManager.ACTION_NOTIFICATION_CLICKED], [DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS].
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            DownloadManager.ACTION_NOTIFICATION_CLICKED -> {
                val appPrefs = context.getSharedPreferences("background_apk_updater", Context.MODE_PRIVATE)
                val expected = appPrefs.getLong("download_id", -1L)
                // A click counts only when an id was saved (not -1) and the clicked ids, which may
                // hold several entries or be absent, include it.
                val downloading =
                    if (expected >= 0L) {
                        val ids = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS)
                        ids != null && ids.contains(expected)
                    } else {
                        false
                    }
                if (downloading) {
                    ApkUpdater.installUpdate(context, null)
                }
            }
            DownloadManager.ACTION_DOWNLOAD_COMPLETE -> {
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                // A negative id means the extra was missing.
                if (id < 0L) return

                val appPrefs = context.getSharedPreferences("background_apk_updater", Context.MODE_PRIVATE)
                val expected = appPrefs.getLong("download_id", -1L)
                // Every download made through DownloadManager sends this broadcast, so only the
                // saved id goes on.
                if (expected != id) return

                // The outcome is taken from ApkUpdater's status string rather than from this
                // intent; only "downloaded" and "failed" lead anywhere, and any other value ends
                // the receiver.
                val statusStr = ApkUpdater.getDownloadStatus(context)
                if (statusStr == "downloaded") {
                    val version = appPrefs.getString("version", null).orEmpty()
                    // The intent carries no APK path, so InstallUpdateActivity reads
                    // destination_path or the download id from preferences instead.
                    val tapIntent =
                        Intent(context, InstallUpdateActivity::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                    // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent
                    // across completions, and apps targeting API 31 or higher must give a
                    // mutability flag such as FLAG_IMMUTABLE.
                    val pi =
                        PendingIntent.getActivity(
                            context,
                            9021,
                            tapIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                        )

                    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // Channels exist only from API 26, and creating an existing channel id again
                    // is allowed, so this can run on every completion.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val ch =
                            NotificationChannel(
                                "background_apk_updater",
                                "App updates",
                                NotificationManager.IMPORTANCE_DEFAULT,
                            ).apply {
                                description = "App update downloads"
                            }
                        nm.createNotificationChannel(ch)
                    }

                    // On API 33 and above, without POST_NOTIFICATIONS the receiver returns
                    // silently and no install prompt is shown.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (
                            context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            return
                        }
                    }

                    val builder =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Notification.Builder(context, "background_apk_updater")
                        } else {
                            @Suppress("DEPRECATION")
                            Notification.Builder(context)
                        }
                    // Example: version "1.4.2" gives the suffix " 1.4.2" in the title, and an
                    // empty version leaves the title without one.
                    val suffix = if (version.isNotEmpty()) " $version" else ""
                    // The fixed notification id means a later completion replaces this
                    // notification rather than adding a second one.
                    nm.notify(
                        9021,
                        builder
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .setContentTitle("Telegei$suffix \u0436\u04af\u043a\u0442\u0435\u043b\u0434\u0456")
                            .setContentText("\u0416\u0430\u04a3\u0430\u0440\u0442\u0443\u0434\u044b \u043e\u0440\u043d\u0430\u0442\u0443 \u04af\u0448\u0456\u043d \u0431\u0430\u0441\u044b\u04a3\u044b\u0437")
                            .setAutoCancel(true)
                            .setContentIntent(pi)
                            .build(),
                    )
                } else if (statusStr == "failed") {
                    // The saved values are trimmed, so entries that hold only whitespace count as
                    // empty in the checks below.
                    val fb = appPrefs.getString("fallback_url", null).orEmpty().trim()
                    val main = appPrefs.getString("url", null).orEmpty().trim()
                    val ver = appPrefs.getString("version", null).orEmpty().trim()
                    val code = appPrefs.getLong("build_number", 0L)
                    // If the version the download targeted is already installed, the pending
                    // download is cancelled and no fallback is tried.
                    if (ApkUpdater.isInstalledVersion(context, ver, code)) {
                        ApkUpdater.cancelDownload(context)
                        return
                    }
                    // A fallback is tried only when one is saved, it differs from the main URL and
                    // a version is known.
                    if (fb.isNotEmpty() && fb != main && ver.isNotEmpty()) {
                        // Any other result falls through, and the receiver ends without further
                        // action.
                        when (ApkUpdater.startDownload(context, fb, ver, code, fb)) {
                            "enqueued",
                            "downloading" -> return
                        }
                    }
                }
            }
        }
    }
}
