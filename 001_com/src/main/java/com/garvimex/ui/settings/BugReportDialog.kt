/*
 * Shows a modal bug-report dialog with the organisation's contact details, the app version, a
 * privacy hint and a button that opens a log export flow. The caller owns visibility through the
 * visible flag and onDismiss, and the composable keeps three pieces of local state: the
 * copied-label flag, the export dialog flag and the name of the last exported file. The path runs
 * from the report button to the log export dialog, whose success callback stores a file name that
 * in turn opens a confirmation alert. Copying the address goes through copyEmail, which sets the
 * copied flag and clears it again on a coroutine tied to this composition.
 */
package com.garvimex.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.garvimex.AppBuildInfo
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.common.AppLanguage
import com.garvimex.logging.AppLogger
import com.garvimex.platform.copyTextToClipboard
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun BugReportDialog(
    visible: Boolean,
    onDismiss: () -> Unit,
    isDark: Boolean,
    appLang: AppLanguage
) {
    // Returning before the remember calls drops all three states whenever the dialog is hidden, so
    // each reopening starts with the copied label off, no export dialog and no pending
    // confirmation; the export and confirmation dialogs below are also never composed while this
    // one is hidden.
    if (!visible) return
    val showLogExport = remember { mutableStateOf(false) }
    val emailCopied = remember { mutableStateOf(false) }
    val exportedLogFileName = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Because of the early return, this effect only runs while visible is true, once each time the
    // dialog enters composition, so the open event is logged and audited once per opening rather
    // than on every recomposition.
    LaunchedEffect(visible) {
        if (visible) {
            emailCopied.value = false
            AppLogger.info("BugReport", "Dialog opened")
            AuditLogger.log(AuditAction.BUG_REPORT_OPEN, "")
        }
    }

    // Only English gets the Latin form of the name; every other AppLanguage value falls through to
    // the Cyrillic form.
    val orgName = if (appLang == AppLanguage.EN) "ACME" else "НПК «Акме»"
    // The address is passed as a format argument, so the localized intro text embeds the same
    // address that the copy row below shows.
    val intro = I18n.string(appLang, TrKey.BUG_REPORT_INTRO, "marketing@vendor.example")
    val versionLine = I18n.string(appLang, TrKey.BUG_REPORT_VERSION_LINE, AppBuildInfo.versionBuild)
    val bodyStyle = MaterialTheme.typography.bodyMedium.copy(fontSize = 15.sp, lineHeight = 22.sp)
    // The intro paragraph uses the primary text colour at 85% alpha, keeping it readable but
    // visually below the title.
    val mutedBodyStyle = bodyStyle.copy(color = DS.textPrimary(isDark).copy(alpha = 0.85f))
    val hintStyle = MaterialTheme.typography.bodySmall.copy(
        color = DS.textMuted(isDark),
        fontSize = 13.sp,
        lineHeight = 19.sp
    )

    Dialog(onDismissRequest = onDismiss) {
        // The width is held between 380 and 520 dp, so the Dialog window neither shrinks to its
        // content nor stretches across a wide screen.
        Column(
            modifier = Modifier
                .widthIn(min = 380.dp, max = 520.dp)
                .clip(Radius.dialogShape)
                .background(DS.surface(isDark), Radius.dialogShape)
                .border(1.dp, DS.border(isDark), Radius.dialogShape)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                t(TrKey.BUG_REPORT_TITLE),
                color = DS.textPrimary(isDark),
                style = MaterialTheme.typography.titleLarge.copy(fontSize = 20.sp),
                fontWeight = FontWeight.SemiBold
            )

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(DS.container(isDark), Radius.controlShape)
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    orgName,
                    color = DS.textPrimary(isDark),
                    style = MaterialTheme.typography.titleSmall.copy(fontSize = 15.sp),
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    "https://vendor.example",
                    style = bodyStyle.copy(color = DS.blue600)
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weight(1f) makes the address take whatever width is left, keeping the
                    // copy button at its natural size; both the text and the button call
                    // copyEmail, so tapping either gives the same feedback.
                    Text(
                        "marketing@vendor.example",
                        modifier = Modifier
                            .weight(1f)
                            .clickable { copyEmail(scope, emailCopied) },
                        style = bodyStyle.copy(color = DS.blue600, fontWeight = FontWeight.Medium)
                    )
                    TextButton(
                        onClick = { copyEmail(scope, emailCopied) },
                        modifier = Modifier.heightIn(min = 36.dp),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                    ) {
                        // The label follows emailCopied, switching to the copied text for about
                        // 2.5 seconds after a successful copy; maxLines = 1 with an ellipsis keeps
                        // the row height fixed when a translation is long.
                        Text(
                            text = if (emailCopied.value) t(TrKey.BUG_REPORT_COPIED) else t(TrKey.BUG_REPORT_COPY_EMAIL),
                            style = MaterialTheme.typography.labelLarge.copy(fontSize = 14.sp),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }

            Text(intro, style = mutedBodyStyle)

            Text(
                versionLine,
                style = hintStyle.copy(
                    color = DS.textPrimary(isDark),
                    fontWeight = FontWeight.Medium
                )
            )
            Text(
                t(TrKey.BUG_REPORT_PRIVACY_HINT),
                style = hintStyle
            )

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The button only raises showLogExport; the actual export is handled by
                // LogExportDialog composed after this Dialog.
                Button(
                    onClick = { showLogExport.value = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = 50.dp),
                    shape = Radius.controlShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = DS.blue600,
                        contentColor = Color.White
                    ),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp)
                ) {
                    Text(
                        text = t(TrKey.BUG_REPORT_BUTTON),
                        style = MaterialTheme.typography.labelLarge.copy(fontSize = 14.sp),
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // Cancel hands control back to the caller, which is expected to clear visible;
                // that also removes the export and confirmation dialogs, since they live in this
                // same function.
                SecondaryButton(
                    text = t(TrKey.SETTINGS_CANCEL),
                    onClick = onDismiss,
                    isDark = isDark,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
                )
            }
        }
    }

    // This dialog is composed outside the bug-report Dialog block, so it opens as its own window
    // on top. The slug, title key and audit action set it up for bug reports, and a successful
    // export passes back the file name.
    LogExportDialog(
        visible = showLogExport.value,
        onDismiss = { showLogExport.value = false },
        isDark = isDark,
        appLang = appLang,
        fileNameSlug = "eclerk-bugreport",
        titleKey = TrKey.BUG_REPORT_LOG_SAVE_TITLE,
        auditExportAction = AuditAction.BUG_REPORT_EXPORT,
        onSuccess = { exportedLogFileName.value = it }
    )

    // A non-null file name is the only trigger for the confirmation alert; both the OK button and
    // an outside dismissal reset it to null, so the alert closes and will not reappear on
    // recomposition.
    exportedLogFileName.value?.let { fileName ->
        AlertDialog(
            onDismissRequest = { exportedLogFileName.value = null },
            confirmButton = {
                TextButton(onClick = { exportedLogFileName.value = null }) { Text("OK") }
            },
            title = { Text(t(TrKey.SETTINGS_LOG_EXPORT_SUCCESS_TITLE)) },
            text = {
                Text(
                    t(TrKey.SETTINGS_LOG_EXPORT_SUCCESS_TEXT, fileName),
                    color = DS.textPrimary(isDark)
                )
            },
            shape = Radius.dialogShape,
            containerColor = DS.surface(isDark),
            titleContentColor = DS.textPrimary(isDark),
            textContentColor = DS.textPrimary(isDark)
        )
    }
}

// Copies the contact address and shows the "copied" label for a short while.
private fun copyEmail(scope: CoroutineScope, emailCopied: MutableState<Boolean>) {
    // If the clipboard call reports failure, the label stays unchanged and no reset coroutine is
    // started.
    if (copyTextToClipboard("marketing@vendor.example")) {
        emailCopied.value = true
        // Each successful copy starts its own reset coroutine in the composition's scope, which is
        // cancelled when the dialog leaves composition. Example: copies at 0 s and 1 s both set
        // the flag, but the first coroutine clears it at 2.5 s, so the label reverts 1.5 s after
        // the second copy rather than 2.5 s.
        scope.launch {
            delay(2500)
            emailCopied.value = false
        }
    }
}
