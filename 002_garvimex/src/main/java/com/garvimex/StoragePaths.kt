package com.garvimex

import com.russhwolf.settings.Settings
import java.io.File

/**
 * Один корень рабочих данных приложения на машине оператора.
 *
 * Каталоги приложения создаются здесь при первом обращении:
 * `reports`, `charts`, `templates`, `logs` и `autosave` внутри корня.
 *
 * Поведение по умолчанию: `user.home/eclerk-data/`.
 * Путь можно переопределить через Settings: `storage.rootDir`.
 */
object StoragePaths {
    private const val KEY_ROOT_DIR = "storage.rootDir"
    private const val KEY_LAST_REPORT_SAVE_DIR = "export.lastReportSaveDir"

    /** Переопределение корня только в тестах; имеет приоритет над `storage.rootDir`. */
    @Volatile
    private var testRootOverride: String? = null

    internal fun setTestRootOverride(path: String?) {
        // Null or blank input clears the override.
        testRootOverride = path?.trim()?.takeIf { it.isNotBlank() }
    }

    /** Текущий путь к корню данных (пользовательский или значение по умолчанию). */
    fun rootDirPath(): String {
        // The test override is checked first, so neither the stored setting nor the default
        // applies while it is set.
        testRootOverride?.let { return it }
        // A missing or whitespace-only setting falls back to the default.
        val saved = Settings().getString(KEY_ROOT_DIR, "").trim()
        if (saved.isNotBlank()) return saved
        return defaultRootDir().absolutePath
    }

    /** Сохранить новый путь к корню данных. */
    fun setRootDirPath(path: String) {
        Settings().putString(KEY_ROOT_DIR, path.trim())
    }

    /** Сбросить корень на значение по умолчанию. */
    fun resetToDefault() {
        // Stores the resolved default path instead of clearing the key, so the root stays fixed
        // even if user.home later changes.
        Settings().putString(KEY_ROOT_DIR, defaultRootDir().absolutePath)
    }

    /** Корневой каталог данных (гарантированно создан). */
    fun rootDir(): File = ensureDir(File(rootDirPath()))

    /**
     * Общий каталог для постоянных отчётных файлов.
     */
    fun reportsDir(): File = ensureDir(File(rootDir(), "reports"))

    /**
     * Общий каталог для шаблонов документов.
     */
    fun templatesDir(): File = ensureDir(File(rootDir(), "templates"))

    /**
     * Каталог коллекции шаблонов реквизитов отчёта.
     */
    fun reportMetadataTemplatesDir(): File = ensureDir(File(templatesDir(), "report-requisites"))

    /** Общий каталог для графиков. */
    fun chartsDir(): File = ensureDir(File(rootDir(), "charts"))

    /**
     * Корень автосохранения на диск.
     * Если пользователь не переопределил путь — `<корень данных>/autosave/`.
     */
    fun autosaveRootDir(customPath: String? = null): File {
        // A blank custom path counts as no override.
        val custom = customPath?.trim()?.takeIf { it.isNotBlank() }
        return if (custom != null) {
            ensureDir(File(custom))
        } else {
            ensureDir(File(rootDir(), "autosave"))
        }
    }

    /**
     * Подкаталог конкретного формата автосохранения под общим корнем автосохранения.
     * Если путь недоступен для записи — возвращает null.
     */
    fun autosaveFormatDir(formatFolder: String, customRoot: String? = null): File? {
        val root = runCatching { autosaveRootDir(customRoot) }.getOrNull() ?: return null
        // A blank folder name yields null rather than the autosave root itself.
        val folder = formatFolder.trim().takeIf { it.isNotEmpty() } ?: return null
        return File(root, folder).let { dir ->
            runCatching {
                // The return exits autosaveFormatDir with null, and runCatching turns thrown
                // exceptions into null too.
                if (!dir.exists() && !dir.mkdirs()) return null
                if (!dir.isDirectory || !dir.canWrite()) return null
                dir
            }.getOrNull()
        }
    }

    /** Каталог логов. */
    fun logsDir(): File = ensureDir(File(rootDir(), "logs"))

    /**
     * Файл локального секрета для экспорта логов (каталог не создаётся).
     */
    fun logExportSecretFile(): File = File(rootDir(), "log-export-secret")

    fun lastReportSaveDirectory(): String? =
        Settings().getString(KEY_LAST_REPORT_SAVE_DIR, "").trim()
            .takeIf { it.isNotBlank() }

    fun setLastReportSaveDirectory(path: String) {
        Settings().putString(KEY_LAST_REPORT_SAVE_DIR, path.trim())
    }

    private fun defaultRootDir(): File =
        File(System.getProperty("user.home"), "eclerk-data")

    private fun ensureDir(dir: File): File {
        // The mkdirs result is not checked, so the returned directory may not exist.
        if (!dir.exists()) dir.mkdirs()
        return dir
    }
}
