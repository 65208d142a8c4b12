/*
 * Renders a compact danger-tinted delete control for one saved logger template and a muted
 * placeholder for when no templates exist. Clicking the delete control deletes the file, reloads
 * the list, logs an audit entry and sets the status message, in that order. It changes two
 * caller-owned MutableStates, savedTemplates and saveStatus, so callers that read them recompose.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.common.AppLanguage
import com.garvimex.device.LoggerTemplate
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.Radius
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_close
import java.io.File
import org.jetbrains.compose.resources.painterResource

// Deletes the template file, reloads the template list, writes an audit entry and reports the deletion.
@Composable
private fun TemplateDeleteButton(isDark: Boolean, file: File, appLang: AppLanguage, displayName: String, savedTemplates: MutableState<List<LoggerTemplate>>, saveStatus: MutableState<String>) {
    Box(
        modifier = Modifier
            .size(28.dp)
            .background(DS.dangerFill(isDark), Radius.microShape)
            .clickable {
                // The file is deleted before the reload on the next line, so listTemplates runs
                // after it is gone.
                file.delete()
                savedTemplates.value = LoggerTemplate.listTemplates()
                // The audit detail is the localized label, a colon and the name, for example
                // "<label>: Daily".
                AuditLogger.log(AuditAction.TEMPLATE_DELETE, "${I18n.string(appLang, TrKey.CONFIG_TEMPLATE_AUDIT_LABEL)}: $displayName")
                setSaveStatus(saveStatus, I18n.string(appLang, TrKey.CONFIG_TEMPLATE_DELETED_FMT, displayName))
            },
        contentAlignment = Alignment.Center,
    ) {
        // With a null contentDescription, accessibility services give the icon no label.
        Icon(
            painterResource(Res.drawable.ic_close),
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = DS.dangerFg(isDark),
        )
    }
}

@Composable
private fun NoTemplatesText(isDark: Boolean) {
    // This resolves its text with t and the key alone, while the delete button passes appLang to
    // I18n.string.
    Text(
        t(TrKey.CONFIG_NO_TEMPLATES),
        style = MaterialTheme.typography.bodyMedium,
        color = DS.textMuted(isDark),
    )
}
