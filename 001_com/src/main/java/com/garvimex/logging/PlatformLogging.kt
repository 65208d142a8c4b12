package com.garvimex.logging

import com.garvimex.StoragePaths
import java.io.File
import java.security.SecureRandom
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.AesKeyStrength
import net.lingala.zip4j.model.enums.EncryptionMethod

/**
 * Возможности журналирования на текущей платформе и выгрузка журнала для поддержки: каталог логов
 * ([StoragePaths.logsDir]) упаковывается в ZIP, зашифрованный AES-256 (zip4j). Пароль — локальный
 * секрет из `<корень данных>/log-export-secret` ([StoragePaths.logExportSecretFile]); если файла
 * нет, секрет создаётся при первой выгрузке и дальше не меняется.
 */
object PlatformLogging {
    private const val TAG = "PlatformLogging"

    /**
     * Поддерживается ли экспорт журнала в зашифрованный архив (пункт «Сообщить об ошибке» в
     * сайдбаре, Настройки → Система). На desktop (JVM) — да: zip4j всегда в classpath.
     */
    val supportsEncryptedLogExport: Boolean = true

    /**
     * Секрет выгрузки: содержимое файла секрета без пробелов по краям; пустой или отсутствующий
     * файл заполняется новым случайным значением. null — файл не удалось прочитать или записать.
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
     * Пишет архив каталога логов в [target] (существующий файл заменяется). false — при ошибке,
     * причина уходит в журнал.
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
