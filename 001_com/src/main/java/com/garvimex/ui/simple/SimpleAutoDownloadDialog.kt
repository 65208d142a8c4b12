/*
 * Shows a modal prompt that asks the user what to do about downloading on connect, offering three
 * choices. Each button runs its caller callbacks in a fixed order: any preference is written first
 * through SimpleWorkflowPrefs, then the download starts if chosen, and onDismiss is called last to
 * close the dialog. Closing the dialog by a dismiss request writes no preference and starts no
 * download.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.garvimex.TrKey
import com.garvimex.common.AutoDownloadOnConnect
import com.garvimex.common.SimpleWorkflowPrefs
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton

@Composable
fun SimpleAutoDownloadDialog(
    onDismiss: () -> Unit,
    onDownloadNow: () -> Unit,
) {
    // The theme flag is read once and passed to every DS color helper and to SecondaryButton, so
    // all parts of the dialog use the same light or dark palette.
    val isDark = LocalThemeIsDark.current.value
    // A back press or outside tap only calls onDismiss, so no preference is stored and nothing is
    // downloaded.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .widthIn(min = 360.dp, max = 440.dp)
                .background(DS.surface(isDark), shape = Radius.dialogShape)
                .border(1.dp, DS.border(isDark), Radius.dialogShape)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = t(TrKey.SIMPLE_AUTO_DOWNLOAD_TITLE),
                color = DS.textPrimary(isDark),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = t(TrKey.SIMPLE_AUTO_DOWNLOAD_MESSAGE),
                color = DS.textMuted(isDark),
                style = MaterialTheme.typography.bodyMedium,
            )
            PrimaryButton(
                text = t(TrKey.SIMPLE_AUTO_DOWNLOAD_YES_REMEMBER),
                onClick = remember(onDownloadNow, onDismiss) {
                    {
                        // The Always choice is stored before onDownloadNow runs.
                        SimpleWorkflowPrefs.setAutoDownload(AutoDownloadOnConnect.Always)
                        onDownloadNow()
                        onDismiss()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
            SecondaryButton(
                text = t(TrKey.SIMPLE_AUTO_DOWNLOAD_NO_REMEMBER),
                onClick = remember(onDismiss) {
                    {
                        // The Never choice is stored and the dialog closes without calling
                        // onDownloadNow.
                        SimpleWorkflowPrefs.setAutoDownload(AutoDownloadOnConnect.Never)
                        onDismiss()
                    }
                },
                isDark = isDark,
                modifier = Modifier.fillMaxWidth(),
            )
            // Downloads once without storing a preference
            TextButton(
                onClick = remember(onDownloadNow, onDismiss) {
                    {
                        // Same order as the primary button, but with no preference write.
                        onDownloadNow()
                        onDismiss()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(t(TrKey.SIMPLE_AUTO_DOWNLOAD_ONCE))
            }
        }
    }
}
