package com.garvimex.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.garvimex.I18n
import com.garvimex.t
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.common.ConnectAutoSavePrefs
import com.garvimex.reports.ReportXlsFormat
import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton
import com.garvimex.ui.report.ReportExportKind

@Composable
private fun ConnectAutoSaveSettingsBody(
    isDark: Boolean,
    summary: String,
    statusOff: String,
    shortHint: Boolean,
    onConfigure: () -> Unit,
) {
    // The short hint is for the card and comes with the tighter 8.dp bottom padding.
    val hint = if (shortHint) t(TrKey.CONNECT_AUTOSAVE_CARD_HINT) else t(TrKey.CONNECT_AUTOSAVE_HINT)
    Text(
        hint,
        style = MaterialTheme.typography.bodySmall,
        color = DS.textMuted(isDark),
        modifier = Modifier.padding(bottom = if (shortHint) 8.dp else 10.dp),
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            summary,
            style = MaterialTheme.typography.bodyMedium,
            color = if (summary == statusOff) DS.textMuted(isDark) else DS.textPrimary(isDark),
            fontWeight = FontWeight.Medium,
            modifier = Modifier.weight(1f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        PrimaryButton(
            text = t(TrKey.CONNECT_AUTOSAVE_CONFIGURE),
            onClick = onConfigure,
        )
    }
}

private fun connectAutoSaveStatusSummary(appLang: AppLanguage): String {
    val ecl = ConnectAutoSavePrefs.autoSaveEcl()
    val reports = ConnectAutoSavePrefs.shouldRunReports()
    // Only ECL and reports decide the off state. The all-USB flag alone never produces a non-off
    // summary, because it is checked only after this return.
    if (!ecl && !reports) {
        return I18n.string(appLang, TrKey.CONNECT_AUTOSAVE_STATUS_OFF)
    }
    val parts = mutableListOf<String>()
    if (ecl) {
        parts.add(I18n.string(appLang, TrKey.CONNECT_AUTOSAVE_STATUS_ECL))
    }
    if (reports) {
        // With an empty format list this yields an empty label, and the reports part is still
        // added.
        val fmtLabel = ConnectAutoSavePrefs.formats().joinToString(", ") { k ->
            when (k) {
                ReportExportKind.Pdf -> I18n.string(appLang, TrKey.CONNECT_AUTOSAVE_FORMAT_PDF)
                ReportExportKind.Html -> I18n.string(appLang, TrKey.CONNECT_AUTOSAVE_FORMAT_HTML)
                ReportExportKind.Csv -> I18n.string(appLang, TrKey.CONNECT_AUTOSAVE_FORMAT_CSV)
                // XLS is the only format that also names its layout, in the form "<XLS label>
                // (<layout label>)".
                ReportExportKind.Xls -> {
                    val fmt = ConnectAutoSavePrefs.xlsFormat()
                    val layout = when (fmt) {
                        ReportXlsFormat.Modern ->
                            I18n.string(appLang, TrKey.REPORT_XLS_FORMAT_MODERN)
                        ReportXlsFormat.Legacy ->
                            I18n.string(appLang, TrKey.REPORT_XLS_FORMAT_LEGACY)
                    }
                    "${I18n.string(appLang, TrKey.CONNECT_AUTOSAVE_FORMAT_XLS)} ($layout)"
                }
            }
        }
        parts.add(I18n.string(appLang, TrKey.CONNECT_AUTOSAVE_STATUS_REPORTS_FMT, fmtLabel))
    }
    if (ConnectAutoSavePrefs.autoSaveAllUsbDevices()) {
        parts.add(I18n.string(appLang, TrKey.CONNECT_AUTOSAVE_STATUS_ALL_USB))
    }
    // Parts keep a fixed order: ECL, then reports, then all USB.
    return parts.joinToString(" · ")
}
