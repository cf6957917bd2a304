package kz.zaltavia.background_apk_updater

import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings

import androidx.core.content.FileProvider

import java.io.File

/**
 * Activity that hands the downloaded APK to the package installer, first asking for
 * permission to install unknown apps when the app does not have it yet.
 */
@Suppress("DEPRECATION")
class InstallUpdateActivity : Activity() {

    private var apkPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra is optional. The completion notification sets no extras, so that path uses the
        // stored destination path.
        apkPath = intent.getStringExtra("extra_apk_path")
        installApk()
    }

    private fun installApk() {
        // From API 26, installing needs the per-app unknown-sources grant. Settings opens under
        // request code 9022, and onActivityResult calls installApk again once it is granted.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !packageManager.canRequestPackageInstalls()
        ) {
            try {
                startActivityForResult(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:$packageName"),
                    ),
                    9022,
                )
            } catch (_: ActivityNotFoundException) {
                // Without that settings screen the grant cannot be obtained, so the activity just
                // closes.
                finish()
            }
            return
        }

        var effectivePath =
            apkPath
                ?: run {
                    val p = getSharedPreferences("background_apk_updater", MODE_PRIVATE)
                    p.getString("destination_path", null).orEmpty().trim().takeIf { it.isNotEmpty() }
                }

        var uri: Uri? = null
        if (effectivePath != null && effectivePath.isNotEmpty()) {
            val apk = File(effectivePath)
            // Only a non-empty file whose archive names this app's package is offered. Anything
            // else falls back to the DownloadManager URI.
            if (apk.isFile && apk.length() > 0L && isPackageOfThisApp(apk)) {
                try {
                    uri =
                        FileProvider.getUriForFile(
                            this,
                            "$packageName.background_apk_updater.fileprovider",
                            apk,
                        )
                } catch (_: Exception) {
                    // FileProvider throws for a file outside its configured paths; that case is
                    // treated as no URI.
                    uri = null
                }
            }
        }

        if (uri == null) {
            val prefs = getSharedPreferences("background_apk_updater", MODE_PRIVATE)
            val downloadId = prefs.getLong("download_id", -1L)
            if (downloadId >= 0L) {
                val dm =
                    getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                // This is null unless the download finished successfully.
                uri = dm.getUriForDownloadedFile(downloadId)
            }
        }

        if (uri == null) {
            finish()
            return
        }
        val intent =
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(intent)
        } catch (_: Exception) {
            // ignore
        } finally {
            // The activity finishes in every case, including when no installer accepts the intent.
            finish()
        }
    }

    /** Returns true when [apk] is an archive of this application's own package. */
    private fun isPackageOfThisApp(apk: File): Boolean =
        try {
            // An archive that cannot be parsed gives null info, which compares unequal and yields
            // false.
            packageManager.getPackageArchiveInfo(apk.absolutePath, 0)?.packageName == packageName
        } catch (_: Exception) {
            false
        }

    /** After "Allow from this source", continue installation after returning from system settings. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 9022) {
            // Without the grant the settings screen would open again; the activity closes instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
                finish()
            } else {
                installApk()
            }
        }
    }
}
