/*
 * Wraps the native file dialogs in helpers that turn any exception into null, or false for
 * `openDirectory`, so callers only see a picked file or nothing. Both save pickers open in the
 * last remembered report directory if it still exists, otherwise in the reports directory. After a
 * successful pick they store the chosen file's parent folder back into `StoragePaths` for the next
 * call. `openDirectory` creates a missing folder, tries `Desktop`, then on Linux-like systems
 * tries launcher commands in order.
 */
package com.garvimex

import java.awt.Desktop
import java.io.File

fun chooseDirectory(initialPath: String?): String? {
    return try {
        WinLegacyFileDialogs.chooseDirectory(initialPath)
    } catch (e: Exception) {
        null
    }
}

fun pickOpenEclFile(): File? {
    return try {
        WinLegacyFileDialogs.pickOpen(setOf("ecl"), "Загрузить конфигурацию из .ecl", null)
    } catch (e: Exception) {
        null
    }
}

/** Вызывает [onResult] сразу, в том же потоке, с результатом выбора файла. */
fun pickOpenEclFileAsync(onResult: (File?) -> Unit) {
    onResult(pickOpenEclFile())
}

fun pickSaveEclFile(defaultName: String): File? {
    return try {
        // A remembered path that is no longer a directory is dropped, so the dialog never starts
        // in a removed folder.
        val last = StoragePaths.lastReportSaveDirectory()?.let { File(it).takeIf(File::isDirectory) }
        val startDir = last ?: StoragePaths.reportsDir()
        val picked = WinLegacyFileDialogs.pickSave(
            startDir,
            defaultName,
            "ecl",
            "Сохранить конфигурацию в .ecl",
        )
        if (picked != null) {
            // Only a non-blank parent path is saved; a file without a parent keeps the earlier
            // remembered directory.
            picked.parentFile?.absolutePath?.takeIf { it.isNotBlank() }?.let {
                StoragePaths.setLastReportSaveDirectory(it)
            }
        }
        picked
    } catch (e: Exception) {
        null
    }
}

fun pickSaveReportFile(defaultName: String, extension: String, dialogTitle: String): File? {
    return try {
        // For example " .PDF" becomes "pdf" before it reaches the dialog.
        val ext = extension.trim().removePrefix(".").lowercase()
        val last = StoragePaths.lastReportSaveDirectory()?.let { File(it).takeIf(File::isDirectory) }
        val startDir = last ?: StoragePaths.reportsDir()
        val picked = WinLegacyFileDialogs.pickSave(
            startDir,
            defaultName,
            ext,
            dialogTitle,
        )
        if (picked != null) {
            picked.parentFile?.absolutePath?.takeIf { it.isNotBlank() }?.let {
                StoragePaths.setLastReportSaveDirectory(it)
            }
        }
        picked
    } catch (e: Exception) {
        null
    }
}

/** Открывает каталог в проводнике/файловом менеджере. false — ОС не поддержала или путь недоступен. */
fun openDirectory(path: String): Boolean {
    return try {
        val f = File(path)
        if (!f.exists()) {
            // The result of `mkdirs` is not checked here; the `exists` check below decides.
            f.mkdirs()
        }
        if (!f.exists()) return false
        val desktopOk = runCatching {
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(f)
                true
            } else {
                false
            }
        }.getOrDefault(false)
        if (desktopOk) return true
        val os = System.getProperty("os.name", "").lowercase()
        if (os.contains("nix") || os.contains("nux") || os.contains("linux")) {
            val absolute = f.absolutePath
            val candidates = listOf(
                listOf("xdg-open", absolute),
                listOf("gio", "open", absolute),
                listOf("kde-open5", absolute),
                listOf("kde-open", absolute),
            )
            for (cmd in candidates) {
                // A command counts as a success once its process starts, so the first launcher
                // that can start wins.
                val started = runCatching {
                    ProcessBuilder(cmd).redirectErrorStream(true).start()
                    true
                }.getOrDefault(false)
                if (started) return true
            }
        }
        // Reached on other systems, or when no launcher could be started.
        false
    } catch (e: Exception) {
        false
    }
}
