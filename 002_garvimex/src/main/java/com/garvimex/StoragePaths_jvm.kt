/*
 * Shows native file and folder dialogs for opening and saving `.ecl` configurations and report
 * files, and opens a folder in the system file manager. Each public picker first checks
 * `isWinLegacyRuntime()` and hands off to `WinLegacyFileDialogs` when it is true; otherwise it
 * uses FileKit through `awaitDialog`, which works whether or not the caller is on the AWT event
 * thread. The save pickers share a remembered directory in `StoragePaths`: they start there, or in
 * `reportsDir()`, and store the chosen file's parent afterwards. Every public function turns a
 * thrown exception into `null` or `false`, so callers cannot tell a failure from a cancelled
 * dialog.
 */
package com.garvimex

import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.PlatformFile
import io.github.vinceglb.filekit.dialogs.FileKitDialogSettings
import io.github.vinceglb.filekit.dialogs.FileKitType
import io.github.vinceglb.filekit.dialogs.openDirectoryPicker
import io.github.vinceglb.filekit.dialogs.openFilePicker
import io.github.vinceglb.filekit.dialogs.openFileSaver
import kotlinx.coroutines.runBlocking
import java.awt.Desktop
import java.awt.EventQueue
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.Window
import java.io.File
import kotlin.concurrent.thread

/**
 * The first visible, displayable frame becomes the dialog owner; with no such frame it returns
 * null and the dialog has no parent.
 */
private fun openDialogParentWindow(): Window? =
    Frame.getFrames().firstOrNull { it.isVisible && it.isDisplayable }

/**
 * FileKit shows its AWT dialogs through EventQueue.invokeLater and suspends until they close, so
 * blocking the event thread on it would never let the dialog appear. Called on the event thread,
 * the dialog runs on a helper thread while a secondary loop keeps dispatching events; the caller
 * still gets the result synchronously, after the dialog closes.
 */
private fun <T> awaitDialog(block: suspend () -> T): T {
    // Off the event thread, plain blocking is enough because FileKit's `invokeLater` can still be
    // dispatched.
    if (!EventQueue.isDispatchThread()) return runBlocking { block() }
    val loop = Toolkit.getDefaultToolkit().systemEventQueue.createSecondaryLoop()
    var result: Result<T>? = null
    thread(name = "EClerk-FileDialog", isDaemon = true) {
        result = runCatching { runBlocking { block() } }
        // Posted as an event, so exit can only run once enter is dispatching.
        EventQueue.invokeLater { loop.exit() }
    }
    loop.enter()
    // `result` is assigned before the exit event is posted, so it is set once `enter` returns; a
    // failure inside the dialog is rethrown here.
    return result!!.getOrThrow()
}

/**
 * The parent window is looked up again on every call, so it follows whichever frame is currently
 * visible.
 */
private fun openDialogSettings(title: String): FileKitDialogSettings =
    FileKitDialogSettings(parentWindow = openDialogParentWindow(), title = title)

/**
 * Matching ignores case. For example, with ext "ecl", "Report.ECL" is kept, "report.txt" becomes
 * "report.ecl", and "data" (no dot) becomes "data.ecl".
 */
private fun ensureExtension(file: File, ext: String): File {
    val e = ext.lowercase()
    return if (file.name.endsWith(".$e", ignoreCase = true)) {
        file
    } else {
        val base = file.name.substringBeforeLast('.', missingDelimiterValue = file.name)
        File(file.parentFile, "$base.$e")
    }
}

private fun saveViaFileKitOpenFileSaver(startDir: File, defaultName: String, extension: String, dialogTitle: String): File? {
    if (GraphicsEnvironment.isHeadless()) return null
    // This normalizes the extension, so " .ECL" becomes "ecl".
    val ext = extension.trim().removePrefix(".").lowercase()

    // Only the all-lowercase or all-uppercase suffix is stripped. "cfg.ecl" and "cfg.ECL" give
    // "cfg", but "cfg.Ecl" stays whole. A blank result falls back to "file".
    val nameStem = defaultName
        .removeSuffix(".$ext")
        .removeSuffix(".${ext.uppercase()}")
        .ifBlank { "file" }

    // If `startDir` is not a directory, its parent is tried; if neither exists, `root` is null and
    // FileKit picks its own start folder.
    val root = when {
        startDir.isDirectory -> startDir
        else -> startDir.parentFile?.takeIf { it.isDirectory }
    }

    val extSet = setOf(ext)

    val pf = awaitDialog {
        FileKit.openFileSaver(
            suggestedName = nameStem,
            defaultExtension = ext,
            extSet,
            directory = root?.let { PlatformFile(it) },
            dialogSettings = openDialogSettings(dialogTitle),
        )
    }
    // The extension is forced on the chosen file because the returned file may lack it.
    return pf?.file?.let { ensureExtension(it, ext) }
}

private fun openViaFileKitFilePicker(initialExtensions: Set<String>, dialogTitle: String, startDir: File? = null): File? {
    if (GraphicsEnvironment.isHeadless()) return null

    // Entries that are empty after trimming and removing the dot are dropped; an empty set then
    // means any file type is accepted.
    val exts = initialExtensions
        .map { it.trim().removePrefix(".").lowercase() }
        .filter { it.isNotEmpty() }
        .toSet()

    return awaitDialog {
        val type = if (exts.isEmpty()) FileKitType.File() else FileKitType.File(exts)

        FileKit.openFilePicker(
            type = type,
            directory = startDir?.takeIf { it.isDirectory }?.let { PlatformFile(it) },
            dialogSettings = openDialogSettings(dialogTitle),
        )
    }?.file
}

fun chooseDirectory(initialPath: String?): String? {
    return try {
        // On winlegacy the dialogs come from WinLegacyFileDialogs (JFileChooser / AWT FileDialog).
        if (isWinLegacyRuntime()) return WinLegacyFileDialogs.chooseDirectory(initialPath)
        if (GraphicsEnvironment.isHeadless()) return null
        // The initial path is used only when it names an existing directory; otherwise the picker
        // opens without a start folder.
        val start = initialPath
            ?.takeIf { it.isNotBlank() }
            ?.let { File(it) }
            ?.takeIf { it.isDirectory }

        awaitDialog {
            FileKit.openDirectoryPicker(
                directory = start?.let { PlatformFile(it) },
                dialogSettings = openDialogSettings("Выберите рабочую папку Eclerk"),
            )
        }?.file?.absolutePath
    } catch (_: Exception) {
        null
    }
}

fun pickOpenEclFile(): File? {
    return try {
        if (isWinLegacyRuntime()) {
            return WinLegacyFileDialogs.pickOpen(setOf("ecl"), "Загрузить конфигурацию из .ecl", null)
        }
        openViaFileKitFilePicker(
            initialExtensions = setOf("ecl"),
            dialogTitle = "Загрузить конфигурацию из .ecl",
        )
    } catch (_: Exception) {
        null
    }
}

/**
 * Runs synchronously on the caller's thread, so `onResult` is invoked before this function
 * returns.
 */
fun pickOpenEclFileAsync(onResult: (File?) -> Unit) {
    onResult(pickOpenEclFile())
}

fun pickSaveEclFile(defaultName: String): File? {
    return try {
        // This starts in the last remembered save folder if it still exists, otherwise in
        // `reportsDir()`.
        val startDir = StoragePaths.lastReportSaveDirectory()?.let { File(it) }?.takeIf { it.isDirectory } ?: StoragePaths.reportsDir()
        val selected = if (isWinLegacyRuntime()) {
            WinLegacyFileDialogs.pickSave(startDir, defaultName, "ecl", "Сохранить конфигурацию в .ecl")
        } else {
            saveViaFileKitOpenFileSaver(
                startDir = startDir,
                defaultName = defaultName,
                extension = "ecl",
                dialogTitle = "Сохранить конфигурацию в .ecl",
            )
        }
        // The directory is remembered only when a file was chosen; cancelling leaves the stored
        // folder unchanged.
        selected?.parentFile?.absolutePath?.takeIf { it.isNotBlank() }?.let { StoragePaths.setLastReportSaveDirectory(it) }
        selected
    } catch (_: Exception) {
        null
    }
}

fun pickSaveReportFile(defaultName: String, extension: String, dialogTitle: String): File? {
    return try {
        // The extension is normalized once here so both the legacy and FileKit branches receive
        // the same bare lowercase form.
        val ext = extension.trim().removePrefix(".").lowercase()
        val startDir = StoragePaths.lastReportSaveDirectory()?.let { File(it) }?.takeIf { it.isDirectory } ?: StoragePaths.reportsDir()
        val selected = if (isWinLegacyRuntime()) {
            WinLegacyFileDialogs.pickSave(startDir, defaultName, ext, dialogTitle)
        } else {
            saveViaFileKitOpenFileSaver(
                startDir = startDir,
                defaultName = defaultName,
                extension = ext,
                dialogTitle = dialogTitle,
            )
        }
        selected?.parentFile?.absolutePath?.takeIf { it.isNotBlank() }?.let { StoragePaths.setLastReportSaveDirectory(it) }
        selected
    } catch (_: Exception) {
        null
    }
}

fun openDirectory(path: String): Boolean {
    // Сначала пробуем Desktop.open, а если не вышло — на Linux стандартные desktop-опенеры.
    return try {
        val dir = File(path)
        // A missing folder is created first; if it still does not exist afterwards, the function
        // reports failure.
        if (!dir.exists()) dir.mkdirs()
        if (!dir.exists()) return false

        // 1) Desktop.open (может отсутствовать/падать в окружении)
        val openedViaDesktop = runCatching {
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(dir)
                true
            } else {
                false
            }
        }.getOrDefault(false)

        if (openedViaDesktop) return true

        // 2) Linux opener'ы по очереди, пока один не сработает
        val os = System.getProperty("os.name", "").lowercase()
        // The Linux openers are tried only when `os.name` contains one of these substrings; on
        // other systems a `Desktop` failure ends with false.
        if (os.contains("nix") || os.contains("nux") || os.contains("linux")) {
            val p = dir.absolutePath

            val candidates = listOf(
                listOf("xdg-open", p),
                listOf("gio", "open", p),
                listOf("kde-open5", p),
                listOf("kde-open", p),
            )

            for (cmd in candidates) {
                // A command counts as successful as soon as its process starts. Its exit code is
                // not checked, so the first installed opener wins even if it later fails.
                val ok = runCatching {
                    ProcessBuilder(cmd)
                        .redirectErrorStream(true)
                        .start()
                    true
                }.getOrDefault(false)
                if (ok) return true
            }
        }

        false
    } catch (_: Exception) {
        false
    }
}
