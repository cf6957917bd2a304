package app.updater

import H5.e_2
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import java.io.File
import java.security.MessageDigest
import kz.zaltavia.background_apk_updater.InstallUpdateActivity

/**
 * Скачивание новой версии APK в фоне через стандартный DownloadManager + проверка/установка.
 *
 * API поверхности:
 * - [startDownload]    -- ставит скачивание APK в DownloadManager; пропускает повторную постановку,
 *                         если скачивание этой же версии уже идёт или проверенный файл уже лежит на диске
 * - [getDownloadStatus]-- возвращает "downloaded" | "downloading" | "failed" | "invalidPackage"
 * - [cancelDownload]   -- отменяет текущее скачивание и чистит сохранённое состояние версии
 * - [installUpdate]    -- открывает InstallUpdateActivity для установки скачанного APK
 *
 * Скачанные APK лежат в app-specific каталоге Downloads, состояние — в SharedPreferences
 * "background_apk_updater" (см. ключи ниже), так что статус-проверка переживает перезапуск процесса.
 */
object ApkUpdater {
    private const val PREFS_NAME = "background_apk_updater" // общий SharedPreferences (см. класс выше)
    private const val KEY_DOWNLOAD_ID = "download_id" // id из DownloadManager, -1 если скачивание не запущено
    private const val KEY_VERSION = "version" // последняя скачиваемая/скачанная версия
    private const val KEY_BUILD_NUMBER = "build_number" // её buildNumber (отличает пересборку с тем же version)
    private const val KEY_URL = "url" // адрес, с которого скачивается APK
    private const val KEY_FALLBACK_URL = "fallback_url" // запасной адрес, переданный вызывающим
    private const val KEY_DESTINATION_PATH = "destination_path" // абсолютный путь готового APK
    private const val NOTIFICATION_ID = 9021 // уведомление, которое снимается при отмене скачивания
    private const val EXTRA_APK_PATH = "extra_apk_path" // путь к APK для InstallUpdateActivity

    /**
     * Ставит скачивание APK в очередь DownloadManager. [buildNumber] нужен, чтобы понять,
     * что файл на диске ещё от прошлой пересборки с тем же version.
     * Возвращает: "downloading" если это же скачивание уже идёт, "downloaded" если APK этой версии
     * уже лежит на диске и проверен, "invalidPackage" если эта версия уже установлена,
     * иначе "enqueued" (только что поставили) либо "failed" при ошибке.
     */
    fun startDownload(
        context: Context,
        url: String,
        version: String,
        buildNumber: Long,
        fallbackUrl: String,
    ): String {
        val uri = Uri.parse(url)
        // DownloadManager.Request accepts only http and https URIs and throws on any other scheme,
        // so other schemes are rejected here before a request is built.
        if (uri.scheme != "http" && uri.scheme != "https") return "failed"
        // If the installed app already matches or is newer than the requested build, the saved
        // state is cleared. Later status checks then do not report a stale download.
        if (isInstalledVersion(context, version, buildNumber)) {
            cancelDownload(context)
            return "invalidPackage"
        }

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Если это же скачивание (та же версия+buildNumber) ещё в работе/готово -- повторно
        // ничего не ставим, только отдаём текущий статус конкретной загрузки.
        val existingDownloadId = prefs.getLong(KEY_DOWNLOAD_ID, -1L)
        // An existing download is reused only for the same version and buildNumber. Failed,
        // missing (-1) or mismatched downloads fall through and are re-enqueued.
        if (existingDownloadId >= 0L &&
            prefs.getString(KEY_VERSION, null) == version &&
            prefs.getLong(KEY_BUILD_NUMBER, 0L) == buildNumber
        ) {
            when (getDownloadStatusCode(context, existingDownloadId)) {
                DownloadManager.STATUS_PENDING,
                DownloadManager.STATUS_PAUSED,
                DownloadManager.STATUS_RUNNING,
                -> return "downloading"

                // A finished download is returned as its verification result. "invalidPackage"
                // here does not trigger a new download.
                DownloadManager.STATUS_SUCCESSFUL -> return checkDownloadedApk(context)
            }
        }

        // DownloadManager.remove also deletes the downloaded file. runCatching keeps a failing
        // remove from aborting the new download.
        if (existingDownloadId >= 0L) {
            runCatching { getDownloadManager(context).remove(existingDownloadId) }
        }

        // Example: version "1.2.3" with buildNumber 45 becomes "1.2.3+45", and '+' is outside the
        // allowed set, giving "telegei-1.2.3_45.apk". With buildNumber 0 the name is
        // "telegei-1.2.3.apk".
        val buildSuffix = if (buildNumber > 0L) "+$buildNumber" else ""
        val fileName = "telegei-${"$version$buildSuffix".replace(Regex("[^A-Za-z0-9._-]"), "_")}.apk"
        // getExternalFilesDir returns null when shared storage is unavailable.
        val downloadsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return "failed"
        val destination = File(downloadsDir, fileName)
        if (destination.exists()) {
            // Уже лежащий файл переиспользуется только после той же проверки пакета, версии и подписи,
            // что и в checkDownloadedApk; иначе он удаляется и скачивается заново.
            val packageManager = context.packageManager
            val installedInfo = getPackageInfo(packageManager, context.packageName)
            val archiveInfo = getArchivePackageInfo(packageManager, destination)
            if (installedInfo != null && archiveInfo != null &&
                archiveInfo.packageName == context.packageName
            ) {
                // These are the same checks as in checkDownloadedApk, applied to the file at the
                // computed path rather than the stored one.
                if (e_2.T(archiveInfo.versionName.orEmpty().trim()) == e_2.T(version.trim()) &&
                    (buildNumber <= 0L || archiveInfo.versionCodeCompat() == buildNumber) &&
                    archiveInfo.versionCodeCompat() > installedInfo.versionCodeCompat()
                ) {
                    val archiveSignatures = getSignatureHashes(archiveInfo)
                    val installedSignatures = getSignatureHashes(installedInfo)
                    // Empty hash sets are rejected on both sides, so missing signature info never
                    // counts as a match. One shared certificate hash is enough.
                    if (archiveSignatures.isNotEmpty() &&
                        installedSignatures.isNotEmpty() &&
                        archiveSignatures.intersect(installedSignatures).isNotEmpty()
                    ) {
                        // A download id of -1 marks a reused file with no DownloadManager record.
                        // getDownloadStatus then goes straight to checkDownloadedApk.
                        prefs.edit()
                            .putLong(KEY_DOWNLOAD_ID, -1L)
                            .putString(KEY_VERSION, version)
                            .putLong(KEY_BUILD_NUMBER, buildNumber)
                            .putString(KEY_URL, url)
                            .putString(KEY_FALLBACK_URL, fallbackUrl)
                            .putString(KEY_DESTINATION_PATH, destination.absolutePath)
                            .apply()
                        return "downloaded"
                    }
                }
            }
            // A file that fails any check is removed before the new download is written to the
            // same name.
            runCatching { destination.delete() }
        }

        val request = DownloadManager.Request(uri).apply {
            setMimeType("application/vnd.android.package-archive")
            setTitle("Telegei $version")
            setDescription("Жаңа нұсқа фондық режимде жүктелуде")
            // Metered networks are allowed, but roaming is not, so the download waits while
            // roaming.
            setAllowedOverMetered(true)
            setAllowedOverRoaming(false)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            // This is the same directory and file name as destination, so KEY_DESTINATION_PATH
            // points at where this download is written.
            setDestinationInExternalFilesDir(
                context,
                Environment.DIRECTORY_DOWNLOADS,
                fileName,
            )
        }

        // State is saved only after enqueue succeeds. A throwing enqueue leaves the previous prefs
        // untouched apart from the removed download.
        runCatching {
            val downloadId = getDownloadManager(context).enqueue(request)
            prefs.edit()
                .putLong(KEY_DOWNLOAD_ID, downloadId)
                .putString(KEY_VERSION, version)
                .putLong(KEY_BUILD_NUMBER, buildNumber)
                .putString(KEY_URL, url)
                .putString(KEY_FALLBACK_URL, fallbackUrl)
                .putString(KEY_DESTINATION_PATH, destination.absolutePath)
                .apply()
        }.onFailure { return "failed" }

        return "enqueued"
    }

    /**
     * Текущий статус последнего запущенного скачивания: "downloading", "downloaded", "failed",
     * либо "invalidPackage", если сохранённая версия уже установлена или скачанный APK не прошёл проверку.
     */
    fun getDownloadStatus(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val version = prefs.getString(KEY_VERSION, null).orEmpty()
        val buildNumber = prefs.getLong(KEY_BUILD_NUMBER, 0L)
        // An empty version means no saved state, so the installed-version check is skipped.
        if (version.isNotEmpty() && isInstalledVersion(context, version, buildNumber)) {
            cancelDownload(context)
            return "invalidPackage"
        }
        val downloadId = prefs.getLong(KEY_DOWNLOAD_ID, -1L)
        if (downloadId < 0L) {
            // With no download id, only a verified reused file counts. Anything else, including no
            // state at all, is reported as "failed" rather than "invalidPackage".
            return if (checkDownloadedApk(context) == "downloaded") "downloaded" else "failed"
        }

        // -1 (record gone or query failed) and STATUS_FAILED both map to "failed".
        return when (getDownloadStatusCode(context, downloadId)) {
            DownloadManager.STATUS_PENDING,
            DownloadManager.STATUS_PAUSED,
            DownloadManager.STATUS_RUNNING,
            -> "downloading"

            DownloadManager.STATUS_SUCCESSFUL -> checkDownloadedApk(context)
            else -> "failed"
        }
    }

    /** Отменяет текущее скачивание, снимает уведомление и чистит все сохранённые настройки версии. */
    fun cancelDownload(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val downloadId = prefs.getLong(KEY_DOWNLOAD_ID, -1L)
        if (downloadId >= 0L) {
            runCatching { getDownloadManager(context).remove(downloadId) }
        }
        runCatching {
            val manager =
                context.getSystemService(Context.NOTIFICATION_SERVICE)
                    as NotificationManager
            manager.cancel(NOTIFICATION_ID)
        }
        // clear() wipes every key in this prefs file, so a following getDownloadStatus sees no
        // version and returns "failed".
        prefs.edit().clear().apply()
    }

    /**
     * Открывает InstallUpdateActivity. Если [apkPath] не задан, установка запускается только когда
     * текущий статус -- "downloaded"; непустой [apkPath] передаётся в активити как extra.
     */
    fun installUpdate(context: Context, apkPath: String?): Boolean {
        // An explicit apkPath skips the status check. An empty string passes this check, but no
        // extra is added.
        if (apkPath == null && getDownloadStatus(context) != "downloaded") return false

        return runCatching {
            val intent =
                Intent(context, InstallUpdateActivity::class.java).apply {
                    // NEW_TASK is required when context is not an Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    if (!apkPath.isNullOrEmpty()) {
                        putExtra(EXTRA_APK_PATH, apkPath)
                    }
                }
            context.startActivity(intent)
        }.isSuccess
    }

    // --- helpers: обёртки над DownloadManager/PackageManager + сверка пакета, версии и
    // SHA-256 подписи скачанного APK с установленным приложением ---
    fun getDownloadManager(context: Context): DownloadManager =
        context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    /** Обёртка над PackageManager.getPackageInfo с учётом сигнатур «до/после Android P». */
    fun getPackageInfo(
        packageManager: PackageManager,
        packageName: String,
    ): PackageInfo? {
        val flags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // On API 28+ this flag fills signingInfo, and below that GET_SIGNATURES fills
                // signatures, which is what getSignatureHashes reads.
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION")
                PackageManager.GET_SIGNATURES
            }

        return try {
            packageManager.getPackageInfo(packageName, flags)
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
    }

    fun isInstalledVersion(
        context: Context,
        version: String,
        buildNumber: Long,
    ): Boolean {
        val installedInfo = getPackageInfo(context.packageManager, context.packageName) ?: return false
        val installedBuild = installedInfo.versionCodeCompat()
        // With a buildNumber, only versionCode is compared. Example: installed 46, requested 45
        // gives true.
        if (buildNumber > 0L && installedBuild >= buildNumber) return true
        // Without a buildNumber, both names go through e_2.T and must be equal. An empty requested
        // version never matches.
        val installedVersion = e_2.T(installedInfo.versionName.orEmpty().trim())
        val requestedVersion = e_2.T(version.trim())
        return requestedVersion.isNotEmpty() &&
            installedVersion == requestedVersion && buildNumber <= 0L
    }

    fun PackageInfo.versionCodeCompat(): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // longVersionCode includes versionCodeMajor in its upper 32 bits.
            longVersionCode
        } else {
            @Suppress("DEPRECATION")
            versionCode.toLong()
        }

    fun getArchivePackageInfo(packageManager: PackageManager, file: File): PackageInfo? {
        val flags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION")
                PackageManager.GET_SIGNATURES
            }

        // This returns null when the file cannot be parsed as an APK.
        return packageManager.getPackageArchiveInfo(file.absolutePath, flags)
    }

    /** Статус загрузки из DownloadManager, -1 если её нет или запрос не удался. */
    fun getDownloadStatusCode(context: Context, downloadId: Long): Int {
        var cursor: Cursor? = null
        return try {
            cursor = getDownloadManager(context).query(DownloadManager.Query().setFilterById(downloadId))
            // No row means DownloadManager has no record of this id.
            if (!cursor.moveToFirst()) return -1
            val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
            if (statusIndex < 0) -1 else cursor.getInt(statusIndex)
        } catch (_: Exception) {
            -1
        } finally {
            cursor?.close()
        }
    }

    /**
     * Набор SHA-256 хэшей сертификатов подписи пакета. На API < 28 используется legacy signatures;
     * на API >= 28 для SigningInfo без нескольких подписантов берётся signingCertificateHistory
     * (учёт ротации ключа подписи).
     */
    fun getSignatureHashes(packageInfo: PackageInfo): Set<String> {
        val signatures =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val signingInfo = packageInfo.signingInfo ?: return emptySet()
                // Signing history is only available for a single signer. With several signers, the
                // current signer set is used.
                if (signingInfo.hasMultipleSigners()) {
                    signingInfo.apkContentsSigners
                } else {
                    // The history contains earlier certificates too, so an APK signed after key
                    // rotation still shares a hash with the installed app.
                    signingInfo.signingCertificateHistory
                }
            } else {
                @Suppress("DEPRECATION")
                packageInfo.signatures
            }

        // One digest instance is reused, because digest() resets it after each call. Each hash is
        // 64 lowercase hex characters.
        val digest = MessageDigest.getInstance("SHA-256")
        return signatures
            .orEmpty()
            .map { signature ->
                digest.digest(signature.toByteArray()).joinToString("") { "%02x".format(it) }
            }.toSet()
    }

    /**
     * Проверяет, что сохранённый APK:
     *   1) реально существует на диске;
     *   2) это тот же пакет, и его versionName совпадает с сохранённой версией;
     *   3) его versionCode равен сохранённому buildNumber (если он задан) и строго больше текущего
     *      установленного -- защита от отката на старый APK;
     *   4) SHA-256 отпечатки его подписи пересекаются с подписью установленной версии --
     *      защита от подмены APK чужим ключом.
     *
     * Возвращает "downloaded" только при прохождении всех проверок, иначе "invalidPackage".
     */
    fun checkDownloadedApk(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The stored version goes through the same e_2.T call as the archive's versionName below,
        // so both sides are compared in the same form.
        val version = e_2.T(prefs.getString(KEY_VERSION, null).orEmpty().trim())
        val buildNumber = prefs.getLong(KEY_BUILD_NUMBER, 0L)
        val destinationPath = prefs.getString(KEY_DESTINATION_PATH, null).orEmpty().trim()
        if (version.isEmpty()) return "invalidPackage"
        if (destinationPath.isEmpty()) {
            return "invalidPackage"
        }

        val file = File(destinationPath)
        if (!file.isFile) return "invalidPackage"

        val packageManager = context.packageManager
        val archiveInfo = getArchivePackageInfo(packageManager, file)
        val installedInfo = getPackageInfo(packageManager, context.packageName)
        if (archiveInfo == null || installedInfo == null ||
            archiveInfo.packageName != context.packageName
        ) {
            return "invalidPackage"
        }

        val archiveVersion = e_2.T(archiveInfo.versionName.orEmpty().trim())
        if (archiveVersion == version &&
            (buildNumber <= 0L || archiveInfo.versionCodeCompat() == buildNumber) &&
            archiveInfo.versionCodeCompat() > installedInfo.versionCodeCompat()
        ) {
            val archiveSignatures = getSignatureHashes(archiveInfo)
            val installedSignatures = getSignatureHashes(installedInfo)
            if (archiveSignatures.isNotEmpty() &&
                installedSignatures.isNotEmpty() &&
                archiveSignatures.intersect(installedSignatures).isNotEmpty()
            ) {
                return "downloaded"
            }
        }
        return "invalidPackage"
    }
}
