package com.garvimex.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.common.AppLanguage
import com.garvimex.logging.PlatformLogging
import com.garvimex.pickSaveReportFile
import com.garvimex.t
import com.garvimex.theme.ActionToastController
import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Export of the program log to an encrypted archive ([PlatformLogging]): the path is picked in a
 * save dialog. On success [onSuccess] is called with the file name; without it a toast
 * with the path is shown; the export is written to the audit as [auditExportAction].
 */
@Composable
fun LogExportDialog(
    visible: Boolean,
    onDismiss: () -> Unit,
    isDark: Boolean,
    appLang: AppLanguage,
    fileNameSlug: String = "eclerk-log",
    titleKey: TrKey = TrKey.SETTINGS_LOG_EXPORT_TITLE,
    auditExportAction: AuditAction = AuditAction.BUG_REPORT_EXPORT,
    onSuccess: ((String) -> Unit)? = null,
) {
    // Hidden means not composed, so each opening starts idle.
    if (!visible) return
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }

    fun export() {
        scope.launch {
            busy = true
            try {
                val secret = withContext(Dispatchers.IO) { PlatformLogging.logExportSecret() }
                if (secret == null) {
                    ActionToastController.showError(I18n.string(appLang, TrKey.SETTINGS_LOG_EXPORT_PREPARE_FAILED))
                    return@launch
                }
                val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
                // A cancelled save dialog returns null and leaves this dialog open. The picker
                // blocks, so it runs off the UI dispatcher, whose events its dialog loop pumps.
                val target = withContext(Dispatchers.IO) {
                    pickSaveReportFile(
                        "$fileNameSlug-$stamp.zip",
                        "zip",
                        I18n.string(appLang, TrKey.SETTINGS_LOG_EXPORT_SAVE_DIALOG_TITLE),
                    )
                } ?: return@launch
                val ok = withContext(Dispatchers.IO) { PlatformLogging.exportEncryptedLogs(target, secret) }
                if (!ok) {
                    ActionToastController.showError(I18n.string(appLang, TrKey.SETTINGS_LOG_EXPORT_FAILED))
                    return@launch
                }
                AuditLogger.log(auditExportAction, target.name)
                if (onSuccess != null) {
                    onSuccess(target.name)
                } else {
                    ActionToastController.showSuccess(
                        I18n.string(appLang, TrKey.SETTINGS_LOG_EXPORT_DONE_PREFIX) + target.absolutePath,
                    )
                }
                onDismiss()
            } finally {
                busy = false
            }
        }
    }

    Dialog(onDismissRequest = { if (!busy) onDismiss() }) {
        Column(
            Modifier
                .widthIn(min = 360.dp, max = 440.dp)
                .clip(Radius.dialogShape)
                .background(DS.surface(isDark), Radius.dialogShape)
                .border(1.dp, DS.border(isDark), Radius.dialogShape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                t(titleKey),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = DS.textPrimary(isDark),
            )
            Text(
                t(TrKey.SETTINGS_LOG_EXPORT_CHOOSE_PATH),
                style = MaterialTheme.typography.bodySmall,
                color = DS.textMuted(isDark),
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SecondaryButton(
                    text = t(TrKey.SETTINGS_CANCEL),
                    onClick = onDismiss,
                    isDark = isDark,
                    enabled = !busy,
                    modifier = Modifier.weight(1f),
                )
                PrimaryButton(
                    text = t(TrKey.SETTINGS_LOG_EXPORT_BTN),
                    onClick = { export() },
                    loading = busy,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}
