package com.garvimex.logging

import com.garvimex.StoragePaths
import java.io.File
import java.security.SecureRandom
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.AesKeyStrength
import net.lingala.zip4j.model.enums.EncryptionMethod

/**
 * Logging on this platform and the log export for support: the logs folder
 * ([StoragePaths.logsDir]) is packed into a ZIP encrypted with AES-256 (zip4j). The password is the
 * local secret in `<data root>/log-export-secret` ([StoragePaths.logExportSecretFile]); without the
 * file the secret is made at the first export and kept from then on.
 */
object PlatformLogging {
    private const val TAG = "PlatformLogging"

    /**
     * Whether the log can be exported to an encrypted archive (the sidebar's "Report a bug",
     * Settings → System). On the desktop (JVM) it can: zip4j is always on the classpath.
     */
    val supportsEncryptedLogExport: Boolean = true

    /**
     * The export secret: the secret file's content, trimmed; an empty or missing file gets a new
     * random value. null when the file cannot be read or written.
     */
    fun logExportSecret(): String? = runCatching {
        val file = StoragePaths.logExportSecretFile()
        val existing = if (file.isFile) file.readText(Charsets.UTF_8).trim() else ""
        existing.ifEmpty {
            val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val secret = bytes.joinToString("") { "%02x".format(it) }
            file.parentFile?.mkdirs()
            file.writeText(secret, Charsets.UTF_8)
            secret
        }
    }.onFailure { AppLogger.error(TAG, "log export secret unavailable", it) }.getOrNull()

    /**
     * Writes the logs folder's archive to [target] (an existing file is replaced). false on an
     * error, whose cause goes to the log.
     */
    fun exportEncryptedLogs(target: File, secret: String): Boolean = runCatching {
        // zip4j would add to an existing archive instead of replacing it.
        if (target.exists()) target.delete()
        val params = ZipParameters().apply {
            isEncryptFiles = true
            encryptionMethod = EncryptionMethod.AES
            aesKeyStrength = AesKeyStrength.KEY_STRENGTH_256
        }
        ZipFile(target, secret.toCharArray()).use { zip ->
            zip.addFolder(StoragePaths.logsDir(), params)
        }
        AppLogger.info(TAG, "log archive written: ${target.absolutePath}")
        true
    }.getOrElse {
        AppLogger.error(TAG, "log export to ${target.absolutePath} failed", it)
        false
    }
}
