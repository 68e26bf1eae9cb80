package com.garbebex.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Скачивает APK с зеркал, сверяет sha256, проверяет что пакет тот же и
 * подписан нашим release-сертом, и отдаёт PackageInstaller.
 *
 * Безопасность — несколько последовательных независимых проверок, любая провал =
 * обновление отклонено:
 *  1. зеркала только https;
 *  2. sha256 APK совпал с apkSha256 из конфига;
 *  3. PackageManager распарсил файл как APK с packageName == наш;
 *  4. versionCode APK == latestVersionCode из конфига;
 *  5. SHA-256 одного из signing-cert == константа, зашитая в приложение.
 *     TOFU-дыра закрыта тем, что эта константа в установленном APK, а не в конфиге.
 */
object Updater {

    private const val APK_FILENAME = "linq_update.apk"
    private const val CONNECT_TIMEOUT_MS = 20_000
    private const val READ_TIMEOUT_MS = 60_000

    /**
     * Жёсткий потолок размера скачиваемого APK (250 МБ).
     * Проверяется и по Content-Length (fail-fast), и по факту потока (на случай
     * ложного/отсутствующего заголовка).
     */
    private const val MAX_APK_BYTES = 250L * 1024 * 1024

    sealed interface Result {
        data class Ok(val apk: File) : Result
        /** Пользователь/учётка не даёт "установку из неизвестных источников". */
        data object NeedPermission : Result
        data class Failed(val reason: String) : Result
    }

    /** Может ли приложение ставить пакеты (API 26+ per-app permission). */
    fun canInstall(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.packageManager.canRequestPackageInstalls()
        } else true

    fun unknownSourcesSettingsIntent(context: Context): Intent =
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        )
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Полный цикл: качает во `cacheDir`, сверяет sha256 и подпись, отдаёт готовый
     * к установке файл. Стирает APK при любом провале. [onProgress] получает
     * 0f..1f либо -1f если размер неизвестен.
     */
    suspend fun downloadAndVerify(
        context: Context,
        update: StageConfigs.UpdateInfo,
        onProgress: (Float) -> Unit,
    ): Result = withContext(Dispatchers.IO) {
        // Checked before any network access, so nothing is downloaded when installing is blocked.
        if (!canInstall(context)) return@withContext Result.NeedPermission

        // Every mirror writes to the same file, so each attempt overwrites the previous one. On
        // success the file is returned, not deleted.
        val tmp = File(context.cacheDir, APK_FILENAME)
        var lastReason = "нет доступных зеркал"

        for (base in update.apkUrls) {
            try {
                if (!base.startsWith("https://")) {
                    lastReason = "не-https зеркало"; continue
                }
                if (!downloadTo(base, tmp, onProgress)) { lastReason = "сбой загрузки"; continue }
                // sha256Hex always returns lowercase, so the case-insensitive compare also accepts
                // an uppercase hash in the config.
                if (!sha256Hex(tmp).equals(update.apkSha256, ignoreCase = true)) {
                    lastReason = "sha256 не совпал"; tmp.delete(); continue
                }
                val verifyError = verifyApk(context, tmp, update.latestVersionCode)
                if (verifyError != null) { lastReason = verifyError; tmp.delete(); continue }
                return@withContext Result.Ok(tmp)
            } catch (e: Exception) {
                // A partial file left by an exception is overwritten by the next mirror or deleted
                // after the loop.
                lastReason = e.message ?: "ошибка загрузки"
            }
        }
        tmp.delete()
        Result.Failed(lastReason)
    }

    private fun downloadTo(url: String, dst: File, onProgress: (Float) -> Unit): Boolean {
        val conn = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                instanceFollowRedirects = true
                requestMethod = "GET"
            }
        } catch (_: Exception) { return false }

        return try {
            if (conn.responseCode !in 200..299) return false
            val total = conn.contentLengthLong

            // Размер известен заранее и заведомо больше потолка — не качаем вовсе.
            if (total in 1..Long.MAX_VALUE && total > MAX_APK_BYTES) return false

            var read = 0L
            conn.inputStream.use { ins ->
                dst.outputStream().use { outs ->
                    val buf = ByteArray(64 * 1024)
                    var n: Int
                    while (ins.read(buf).also { n = it } >= 0) {
                        read += n
                        // Считаем ФАКТИЧЕСКИ прочитанные байты: заголовок Content-Length
                        // может отсутствовать или лгать (chunked) — контролируем само.
                        if (read > MAX_APK_BYTES) return false
                        outs.write(buf, 0, n)
                        onProgress(
                            if (total > 0) (read.toFloat() / total).coerceIn(0f, 1f) else -1f
                        )
                    }
                }
            }
            // An empty body counts as a failed download.
            read > 0
        } catch (_: Exception) {
            false
        } finally {
            conn.disconnect()
        }
    }

    private fun sha256Hex(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val buf = ByteArray(64 * 1024)
            var n: Int
            while (ins.read(buf).also { n = it } >= 0) md.update(buf, 0, n)
        }
        // "%02x" formats each byte as two lowercase hex digits, so -1 becomes "ff" and the result
        // is always 64 characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * null = APK прошёл все проверки; иначе текст причины.
     */
    @Suppress("DEPRECATION")
    private fun verifyApk(context: Context, apk: File, expectedVersionCode: Int): String? {
        val pm = context.packageManager
        val name = context.packageName
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            PackageManager.GET_SIGNING_CERTIFICATES
        else PackageManager.GET_SIGNATURES
        val info = pm.getPackageArchiveInfo(apk.absolutePath, flags)
            ?: return "APK не парсится"

        if (info.packageName != name) return "чужой пакет ${info.packageName}"

        val ver = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            // toInt keeps the low 32 bits, which hold versionCode, so the comparison matches the
            // Int from the config.
            info.longVersionCode.toInt() else info.versionCode
        if (ver != expectedVersionCode) return "versionCode $ver != $expectedVersionCode"

        // The expected value is the lowercase hex SHA-256 of a signing certificate's encoded
        // bytes. It is compiled into the installed app, so changing the config cannot swap it.
        val expected = BuildConfig.RELEASE_CERT_SHA256.lowercase()
        val signers: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val si = info.signingInfo ?: return "нет signingInfo"
            // With several signers, any one current signer may match. With one signer, every
            // certificate in its rotation history is tried.
            if (si.hasMultipleSigners()) si.apkContentsSigners else si.signingCertificateHistory
        } else {
            info.signatures
        }
        if (signers.isNullOrEmpty()) return "нет подписи"

        val md = MessageDigest.getInstance("SHA-256")
        // The first matching certificate accepts the APK. If none match, the loop ends with the
        // rejection reason.
        for (sig in signers) {
            md.reset()
            val hex = md.digest(sig.toByteArray()).joinToString("") { "%02x".format(it) }
            if (hex == expected) return null
        }
        return "signer-cert не наш"
    }

    /**
     * Ставит уже проверенный [apk] через [PackageInstaller]. Возвращает true если
     * сессия успешно СОЗДАНА/закоммичена (сам системный диалог придёт позже).
     * Завершение (выполнен/отменён/оборвался) приходит в [UpdateInstallReceiver].
     */
    fun startInstall(context: Context, apk: File): Boolean {
        // Set once the session exists, so a failed write or commit abandons it instead of leaving
        // a half-written session staged.
        var sessionId = -1
        return try {
            val inst = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                .apply { setAppPackageName(context.packageName) }
            sessionId = inst.createSession(params)
            inst.openSession(sessionId).use { s ->
                apk.inputStream().use { ins ->
                    // The length is declared up front so the installer can reserve space for the
                    // whole file.
                    s.openWrite(APK_FILENAME, 0, apk.length()).use { out ->
                        ins.copyTo(out)
                        // fsync runs before commit, so the installer reads fully written bytes.
                        s.fsync(out)
                    }
                }
                val intent = Intent(context, UpdateInstallReceiver::class.java)
                    .setAction(UpdateInstallReceiver.ACTION_INSTALL_STATUS)
                    .setPackage(context.packageName)
                // Using sessionId as the request code gives each session its own PendingIntent, so
                // FLAG_UPDATE_CURRENT cannot replace another session's extras.
                val pi = PendingIntent.getBroadcast(
                    context, sessionId, intent,
                    // MUTABLE обязателен: PackageInstaller дозаполняет extras
                    // STATUS/MESSAGE в наш intent. Без mutable status не придёт.
                    PendingIntent.FLAG_UPDATE_CURRENT or
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            PendingIntent.FLAG_MUTABLE else 0,
                )
                s.commit(pi.intentSender)
            }
            // true only means commit was issued. The result arrives later through the receiver.
            true
        } catch (_: Exception) {
            if (sessionId != -1) runCatching { context.packageManager.packageInstaller.abandonSession(sessionId) }
            false
        }
    }
}
