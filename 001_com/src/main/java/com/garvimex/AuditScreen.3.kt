/*
 * Provides private helpers for an audit screen's toolbar: a styled, non-editable dropdown anchor
 * with its menu, and handlers that the UI calls on user actions. The handlers only write to
 * MutableState values owned by the caller, so Compose recomposes whatever reads them. Hiding the
 * integrity banner also persists the choice in Settings. Exporting renders the audit log in the
 * chosen format, writes it to a picked file or a default path, and reports the outcome through
 * setExportStatus.
 */
package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditExportFormat
import com.garvimex.audit.AuditLogger
import com.garvimex.theme.ActionToastController
import com.garvimex.theme.DS
import com.garvimex.theme.DsExposedDropdownMenu
import com.garvimex.theme.Radius
import com.russhwolf.settings.Settings

import java.io.File
import kotlin.text.Charsets

private val AuditToolbarControlHeight = 44.dp

/**
 * Must run inside an ExposedDropdownMenuBox, because menuAnchor comes from that scope; the caller
 * owns the expanded state and applies each change that onExpandedChange requests.
 */
@Composable
private fun ExposedDropdownMenuBoxScope.AuditToolbarFilterDropdownContent(
    value: String,
    isDark: Boolean,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    menuContent: @Composable ColumnScope.() -> Unit,
) {
    Row(
        modifier = Modifier
            .menuAnchor(
                type = ExposedDropdownMenuAnchorType.PrimaryNotEditable,
                enabled = true,
            )
            .fillMaxWidth()
            .height(AuditToolbarControlHeight)
            .clip(Radius.controlShape)
            .border(
                1.dp,
                if (expanded) DS.blue600 else DS.border(isDark),
                Radius.controlShape,
            )
            .background(DS.surface(isDark), Radius.controlShape)
            .padding(start = 10.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelMedium,
            color = DS.textPrimary(isDark),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
    }
    DsExposedDropdownMenu(
        expanded = expanded,
        onDismiss = { onExpandedChange(false) },
        isDark = isDark,
        content = menuContent,
    )
}

private fun Settings.hideIntegrityBanner(
    keyHideIntegrityBanner: String,
    integrityBannerHidden: MutableState<Boolean>,
) {
    // The state is set first so the banner hides at once, then the key is stored so later reads of
    // it also see the banner as hidden.
    integrityBannerHidden.value = true
    putBoolean(keyHideIntegrityBanner, true)
}

private fun selectFilterAction(
    action: AuditAction?,
    filterAction: MutableState<AuditAction?>,
    filterExpanded: MutableState<Boolean>,
) {
    filterAction.value = action
    // Picking an entry closes the menu in the same step, so the menu never stays open over the new
    // filter.
    filterExpanded.value = false
}

// Stores the status and also shows it as a toast unless it is blank.
private fun setExportStatus(exportStatus: MutableState<String>, msg: String) {
    exportStatus.value = msg
    if (msg.isNotBlank()) {
        ActionToastController.show(
            message = msg,
        )
    }
}

private fun exportAudit(
    format: AuditExportFormat,
    exportTitle: String,
    exportedPrefix: String,
    errorPrefix: String,
    exportMenuExpanded: MutableState<Boolean>,
    exportStatus: MutableState<String>,
) {
    // The menu is closed before any work, so it also closes when the export throws.
    exportMenuExpanded.value = false
    try {
        val data = AuditLogger.export(format)
        val suggestedName = ReportExportNaming.defaultAuditExportName(format)
        val chosen = pickSaveReportFile(
            suggestedName,
            format.extension,
            exportTitle,
        )
        // When no file is chosen, the suggested name is placed in the reports directory instead.
        val target = chosen ?: File(StoragePaths.reportsDir(), suggestedName)
        // writeText replaces any existing content of the target file.
        target.writeText(data, Charsets.UTF_8)
        setExportStatus(exportStatus, "$exportedPrefix${target.absolutePath}")
    } catch (e: Exception) {
        // Exceptions from exporting, picking or writing all become status text; a null message
        // yields the prefix followed by "null".
        setExportStatus(exportStatus, "$errorPrefix${e.message}")
    }
}
