/*
 * Shows folder, open and save dialogs and returns the chosen path or file, or null when the
 * environment is headless or the user cancels. Folder choice and saving use Swing `JFileChooser`,
 * while opening uses AWT `FileDialog`. The object's initializer applies the system look and feel
 * once, on first access, before any chooser is built. `pickSave` normalizes the extension and
 * passes the selection through `ensureExt`, so the returned file carries that extension.
 */
package com.garvimex

import java.awt.FileDialog
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.io.File
import java.io.FilenameFilter
import javax.swing.JFileChooser
import javax.swing.UIManager
import javax.swing.filechooser.FileNameExtensionFilter

object WinLegacyFileDialogs {
    init {
        // If the system look and feel cannot be set, the failure is swallowed and Swing keeps its
        // default look.
        runCatching {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
        }
    }

    fun chooseDirectory(initialPath: String?): String? {
        if (GraphicsEnvironment.isHeadless()) return null
        val chooser = JFileChooser().apply {
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
            dialogTitle = "EClerk 2.0"
            // A blank path or a path that is not an existing directory is ignored, and the chooser
            // opens in its default folder.
            initialPath?.takeIf(String::isNotBlank)?.let { path ->
                File(path).takeIf(File::isDirectory)?.let { currentDirectory = it }
            }
        }
        return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            chooser.selectedFile?.absolutePath
        } else {
            null
        }
    }

    fun pickOpen(
        extensions: Set<String>,
        dialogTitle: String,
        startDir: File?,
    ): File? {
        if (GraphicsEnvironment.isHeadless()) return null
        // `FileDialog` requires a `Frame` owner, so a new invisible `Frame` is created when no
        // visible frame exists.
        val parent = Frame.getFrames().firstOrNull { it.isVisible } ?: Frame()
        val fd = FileDialog(parent, dialogTitle, FileDialog.LOAD).apply {
            startDir?.takeIf(File::isDirectory)?.let { directory = it.absolutePath }
        }
        // For example, " .PDF" becomes "pdf" and empty entries are dropped. If nothing remains, no
        // filter is set and every file is listed.
        val exts = extensions.map { it.trim().removePrefix(".").lowercase() }.filter { it.isNotEmpty() }
        if (exts.isNotEmpty()) {
            fd.filenameFilter = FilenameFilter { _, name ->
                exts.any { ext -> name.endsWith(".$ext", ignoreCase = true) }
            }
        }
        // The dialog is modal, so this call returns only after it closes; on cancel, `file` is
        // null.
        fd.isVisible = true
        val name = fd.file ?: return null
        val dir = fd.directory ?: return null
        return File(dir, name)
    }

    fun pickSave(
        startDir: File,
        defaultName: String,
        extension: String,
        dialogTitle: String,
    ): File? {
        if (GraphicsEnvironment.isHeadless()) return null
        val ext = extension.trim().removePrefix(".").lowercase()
        val chooser = JFileChooser().apply {
            this.dialogTitle = dialogTitle
            fileSelectionMode = JFileChooser.FILES_ONLY
            // This preselects `defaultName` inside `startDir`, or inside the working directory
            // when `startDir` is not a directory.
            selectedFile = File(startDir.takeIf(File::isDirectory) ?: File("."), defaultName)
            if (ext.isNotEmpty()) {
                fileFilter = FileNameExtensionFilter("*.$ext", ext)
            }
        }
        return if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
            chooser.selectedFile?.let { ensureExt(it, ext) }
        } else {
            null
        }
    }

    private fun ensureExt(f: File, ext: String): File {
        val e = ext.lowercase().removePrefix(".")
        if (e.isEmpty()) return f
        if (f.name.endsWith(".$e", ignoreCase = true)) return f
        // The last extension is replaced rather than appended: with ext "pdf", "report.txt"
        // becomes "report.pdf" and "report" becomes "report.pdf".
        val base = if (f.name.contains('.')) f.name.substringBeforeLast('.') else f.name
        return File(f.parentFile, "$base.$e")
    }
}
