/*
 * Stores the connect-time auto-save choices under connect.* keys and exposes them through typed
 * getters and setters. Each setter first checks UiModePrefs.isDesktopUiModeSupported() and returns
 * without writing when it is false. Otherwise it writes through a new Settings() handle and then
 * calls bump(), so collectors of changeRevision know to re-read. In that unsupported mode, the
 * switch, format and xls reads return false, an empty set and Modern, while saveDir and the
 * requisite reads still return whatever is stored. Report formats are kept as one comma-joined
 * string of ReportExportKind names. Turning reports on with no formats stores Pdf, both in
 * setAutoSaveReports and in applyAll.
 */
package com.garvimex.common

import com.garvimex.audit.defaultAuditOperator
import com.garvimex.reports.ReportXlsFormat
import com.garvimex.ui.report.ReportExportKind
import com.russhwolf.settings.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Auto-save rules applied when a device connects (connect.* in Settings): separate switches for ECL
 * export, report export, and apply-to-every-USB. Requisites (document name / object name /
 * organization name / executor) are stored here too.
 * Writes and switch/format reads are no-ops when the desktop UI mode is not supported.
 */
object ConnectAutoSavePrefs {
    private const val KEY_ECL = "connect.autoSaveEcl"
    private const val KEY_REPORTS = "connect.autoSaveReports"
    private const val KEY_ALL_USB = "connect.autoSaveAllUsb"
    private const val KEY_FORMATS = "connect.formats"
    private const val KEY_XLS_FORMAT = "connect.xlsFormat"
    private const val KEY_SAVE_DIR = "connect.saveDir"
    private const val KEY_DOC = "connect.docName"
    private const val KEY_OBJ = "connect.objName"
    private const val KEY_ORG = "connect.orgName"
    private const val KEY_EXEC = "connect.executor"

    /**
     * Only bump() changes this counter, and each setter calls it after its writes.
     */
    private val _changeRevision = MutableStateFlow(0)

    /** Bumps on every stored change so collectors can reload these keys. */
    val changeRevision: StateFlow<Int> = _changeRevision.asStateFlow()

    private fun bump() {
        _changeRevision.value++
    }

    fun autoSaveEcl(): Boolean =
        UiModePrefs.isDesktopUiModeSupported() && Settings().getBoolean(KEY_ECL, false)

    fun setAutoSaveEcl(enabled: Boolean) {
        if (!UiModePrefs.isDesktopUiModeSupported()) return
        Settings().putBoolean(KEY_ECL, enabled)
        bump()
    }

    fun autoSaveReports(): Boolean =
        UiModePrefs.isDesktopUiModeSupported() && Settings().getBoolean(KEY_REPORTS, false)

    fun setAutoSaveReports(enabled: Boolean) {
        if (!UiModePrefs.isDesktopUiModeSupported()) return
        val s = Settings()
        s.putBoolean(KEY_REPORTS, enabled)
        // This check runs after the switch is stored, and formats() parses the stored string, so
        // an empty or all-unknown list is replaced. For example, enabling with "" stored writes
        // "Pdf". Disabling leaves the formats unchanged.
        if (enabled && formats().isEmpty()) {
            s.putString(KEY_FORMATS, "Pdf")
        }
        bump()
    }

    fun autoSaveAllUsbDevices(): Boolean =
        UiModePrefs.isDesktopUiModeSupported() && Settings().getBoolean(KEY_ALL_USB, false)

    fun setAutoSaveAllUsbDevices(enabled: Boolean) {
        if (!UiModePrefs.isDesktopUiModeSupported()) return
        Settings().putBoolean(KEY_ALL_USB, enabled)
        bump()
    }

    fun formats(): Set<ReportExportKind> {
        if (!UiModePrefs.isDesktopUiModeSupported()) return emptySet()
        // For example, " Pdf, Foo" yields {Pdf}. The whole string and each token are trimmed, and
        // any token that valueOf rejects is dropped. A blank string yields the empty set.
        return Settings().getString(KEY_FORMATS, "").trim().takeIf { it.isNotEmpty() }
            ?.split(',')
            ?.mapNotNull { token -> runCatching { ReportExportKind.valueOf(token.trim()) }.getOrNull() }
            ?.toSet()
            .orEmpty()
    }

    fun setFormats(kinds: Set<ReportExportKind>) {
        if (!UiModePrefs.isDesktopUiModeSupported()) return
        // Names are joined with commas and no spaces, the form that formats() splits back; an
        // empty set stores an empty string.
        Settings().putString(KEY_FORMATS, kinds.joinToString(",") { it.name })
        bump()
    }

    fun toggleFormat(kind: ReportExportKind, enabled: Boolean) {
        // This is a read-modify-write over the stored set. Adding a kind that is already present,
        // or removing one that is absent, still rewrites the value and bumps.
        val next = formats().toMutableSet()
        if (enabled) next.add(kind) else next.remove(kind)
        setFormats(next)
    }

    fun xlsFormat(): ReportXlsFormat {
        if (!UiModePrefs.isDesktopUiModeSupported()) return ReportXlsFormat.Modern
        // Only the exact stored text Legacy selects Legacy; a missing key, Modern or any other
        // text gives Modern.
        return if (Settings().getString(KEY_XLS_FORMAT, "Modern") == "Legacy") ReportXlsFormat.Legacy else ReportXlsFormat.Modern
    }

    fun setXlsFormat(format: ReportXlsFormat) {
        if (!UiModePrefs.isDesktopUiModeSupported()) return
        Settings().putString(KEY_XLS_FORMAT, format.name)
        bump()
    }

    /** Saved default export directory, trimmed; empty until chosen. */
    fun saveDir(): String = Settings().getString(KEY_SAVE_DIR, "").trim()

    fun setSaveDir(path: String) {
        if (!UiModePrefs.isDesktopUiModeSupported()) return
        // The path is stored trimmed, and saveDir() trims again on read.
        Settings().putString(KEY_SAVE_DIR, path.trim())
        bump()
    }

    fun clearSaveDir() {
        if (!UiModePrefs.isDesktopUiModeSupported()) return
        Settings().putString(KEY_SAVE_DIR, "")
        bump()
    }

    // --- Requisites ---

    fun docName(): String = Settings().getString(KEY_DOC, "")
    /**
     * These requisite getters are not gated by the desktop check. They return the stored text
     * untrimmed, or an empty string if nothing was ever saved.
     */
    fun objName(): String = Settings().getString(KEY_OBJ, "")
    fun orgName(): String = Settings().getString(KEY_ORG, "")
    fun executor(): String = Settings().getString(KEY_EXEC, "")

    /** Executor; falls back to the default audit operator when blank. */
    fun resolvedExecutor(): String =
        executor().trim().ifEmpty { defaultAuditOperator() }

    /**
     * The four values are written as given, without trimming, followed by a single bump.
     */
    fun saveRequisites(docName: String, objName: String, orgName: String, executor: String) {
        if (!UiModePrefs.isDesktopUiModeSupported()) return
        val s = Settings()
        s.putString(KEY_DOC, docName)
        s.putString(KEY_OBJ, objName)
        s.putString(KEY_ORG, orgName)
        s.putString(KEY_EXEC, executor)
        bump()
    }

    /** ECL auto-save is on, or report auto-save is on with at least one format. */
    fun isEnabled(): Boolean = autoSaveEcl() || (autoSaveReports() && formats().isNotEmpty())

    /**
     * This uses the same report condition as isEnabled(), so enabled reports with an empty format
     * list do not run.
     */
    fun shouldRunReports(): Boolean = autoSaveReports() && formats().isNotEmpty()

    /** Stores the whole group in one call; enabled reports without formats fall back to Pdf. */
    fun applyAll(
        autoSaveEcl: Boolean,
        autoSaveReports: Boolean,
        autoSaveAllUsbDevices: Boolean,
        formats: Set<ReportExportKind>,
        xlsFormat: ReportXlsFormat,
        saveDir: String,
        docName: String,
        objName: String,
        orgName: String,
        executor: String,
    ) {
        // One gate and one bump cover the whole group, so changeRevision observers reload once
        // rather than once per key.
        if (!UiModePrefs.isDesktopUiModeSupported()) return
        val s = Settings()
        s.putBoolean(KEY_ECL, autoSaveEcl)
        s.putBoolean(KEY_REPORTS, autoSaveReports)
        s.putBoolean(KEY_ALL_USB, autoSaveAllUsbDevices)
        // The given formats are kept when reports are off, even if the set is empty. With reports
        // on, an empty set becomes {Pdf}, matching setAutoSaveReports.
        val outFormats = when {
            !autoSaveReports -> formats
            formats.isNotEmpty() -> formats
            else -> setOf(ReportExportKind.Pdf)
        }
        s.putString(KEY_FORMATS, outFormats.joinToString(",") { it.name })
        s.putString(KEY_XLS_FORMAT, xlsFormat.name)
        // The directory is trimmed as in setSaveDir, while the requisites below are stored
        // untrimmed.
        s.putString(KEY_SAVE_DIR, saveDir.trim())
        s.putString(KEY_DOC, docName)
        s.putString(KEY_OBJ, objName)
        s.putString(KEY_ORG, orgName)
        s.putString(KEY_EXEC, executor)
        bump()
    }
}
