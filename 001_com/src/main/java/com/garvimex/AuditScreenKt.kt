/*
 * Renders one audit-log entry as a single Compose row of fixed-width columns: id, timestamp,
 * action, free-text detail and an integrity status. Entries whose integrity check failed are
 * highlighted in two ways: a faint red row background and a red status label. A separate helper
 * maps each export format to a localized label through t() and TrKey.
 */
package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditEntry
import com.garvimex.audit.AuditExportFormat
import com.garvimex.common.dateTimeString
import com.garvimex.theme.DS
import com.garvimex.theme.DsAuditColors

@Composable
private fun AuditEntryRow(entry: AuditEntry, isDark: Boolean) {
    // A failed integrity check tints the row red at 8% alpha; otherwise the row stays transparent
    // so the parent background shows through.
    val rowBg = if (!entry.integrityOk) DS.red600.copy(alpha = 0.08f) else Color.Transparent
    val textColor = DS.textPrimary(isDark)
    val mutedColor = DS.textMuted(isDark)
    Row(
        Modifier.fillMaxWidth().background(rowBg)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed widths (52, 160, 180 and 72 dp) keep columns aligned from row to row, whatever
        // the text length.
        Text(
            entry.id.toString(),
            modifier = Modifier.width(52.dp),
            color = mutedColor,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            entry.timestamp.dateTimeString(),
            modifier = Modifier.width(160.dp),
            color = textColor,
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            entry.action.displayName,
            modifier = Modifier.width(180.dp),
            color = actionColor(entry.action),
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodySmall,
        )
        // weight(1f) gives the detail column whatever width the four fixed columns leave, so only
        // this column stretches or shrinks with the screen.
        Text(
            entry.detail,
            modifier = Modifier.weight(1f),
            color = textColor,
            style = MaterialTheme.typography.bodySmall,
        )
        // Integrity indicator
        val statusColor = if (entry.integrityOk) DS.green600 else DS.red600
        // This label uses the same integrityOk check as the row background, so a red row always
        // pairs with a red status.
        Text(
            if (entry.integrityOk) "OK" else "⚠ Ошибка",
            modifier = Modifier.width(72.dp),
            color = statusColor,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * This is a thin wrapper: the colour for each action is looked up in DsAuditColors.
 */
private fun actionColor(action: AuditAction): Color = DsAuditColors.actionColor(action)

/**
 * The when has no else branch, so it must cover every AuditExportFormat value; adding a format
 * fails to compile until it gets a label here.
 */
@Composable
private fun auditExportFormatLabel(format: AuditExportFormat): String = when (format) {
    AuditExportFormat.Csv -> t(TrKey.AUDIT_EXPORT_FORMAT_CSV)
    AuditExportFormat.Tsv -> t(TrKey.AUDIT_EXPORT_FORMAT_TSV)
    AuditExportFormat.Txt -> t(TrKey.AUDIT_EXPORT_FORMAT_TXT)
    AuditExportFormat.Json -> t(TrKey.AUDIT_EXPORT_FORMAT_JSON)
}
