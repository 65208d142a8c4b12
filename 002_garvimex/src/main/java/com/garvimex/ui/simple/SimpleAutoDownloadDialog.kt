/*
 * Shows a modal dialog that asks whether to download files now and whether to remember the answer.
 * Each of the three buttons leads to one outcome. The first stores Always and starts the download,
 * the second stores Never without downloading, and the third downloads once and leaves the stored
 * preference untouched. Every button ends by calling onDismiss, so hiding the dialog is left to
 * the caller. Colors come from DS, keyed on the current dark-theme flag.
 */
package com.garvimex.ui.simple

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.garvimex.t
import com.garvimex.TrKey
import com.garvimex.common.AutoDownloadOnConnect
import com.garvimex.common.SimpleWorkflowPrefs
import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.Radius

/**
 * Предлагает при подключении сразу скачать файлы и запомнить выбор.
 */
@Composable
fun SimpleAutoDownloadDialog(
    onDismiss: () -> Unit,
    onDownloadNow: () -> Unit,
) {
    // Read once and shared by every DS color call and by SecondaryButton, so all parts of the
    // dialog follow the same theme.
    val isDark = LocalThemeIsDark.current.value

    // Back press or an outside tap goes straight to onDismiss, so nothing is stored and no
    // download starts.
    Dialog(onDismissRequest = onDismiss) {
        // The width is clamped between 360 and 440 dp, and the title, message and buttons are
        // spaced 12 dp apart.
        Column(
            modifier = Modifier
                .widthIn(min = 360.dp, max = 440.dp)
                .background(DS.surface(isDark), Radius.dialogShape)
                .border(1.dp, DS.border(isDark), Radius.dialogShape)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(t(TrKey.SIMPLE_AUTO_DOWNLOAD_TITLE), color = DS.textPrimary(isDark),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium)

            Text(t(TrKey.SIMPLE_AUTO_DOWNLOAD_MESSAGE), color = DS.textMuted(isDark),
                style = MaterialTheme.typography.bodyMedium)

            // The preference is written first, then the download is requested, then the dialog is
            // closed.
            PrimaryButton(
                text = t(TrKey.SIMPLE_AUTO_DOWNLOAD_YES_REMEMBER),
                onClick = {
                    SimpleWorkflowPrefs.setAutoDownload(AutoDownloadOnConnect.Always)
                    onDownloadNow()
                    onDismiss()
                },
                modifier = Modifier.fillMaxWidth(),
            )

            // Declining stores Never and closes the dialog without calling onDownloadNow.
            SecondaryButton(
                text = t(TrKey.SIMPLE_AUTO_DOWNLOAD_NO_REMEMBER),
                isDark = isDark,
                onClick = {
                    SimpleWorkflowPrefs.setAutoDownload(AutoDownloadOnConnect.Never)
                    onDismiss()
                },
                modifier = Modifier.fillMaxWidth(),
            )

            // Download this time only, without remembering the choice
            TextButton(
                onClick = { onDownloadNow(); onDismiss() },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(t(TrKey.SIMPLE_AUTO_DOWNLOAD_ONCE))
            }
        }
    }
}
