/*
 * Shows a modal alert titled with the hazard-limit text, with an optional message body and Close
 * and Open report buttons. The caller owns all state: it passes in the message and busy flag, and
 * it receives the dismiss and report callbacks. While isBusy is true, both buttons are disabled
 * and their click handlers do nothing, so the caller decides when the buttons can act.
 */
package com.garvimex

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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton
import com.garvimex.theme.UiInputModalityProvider
import com.garvimex.theme.dialogFocusGroup
import com.garvimex.theme.dialogInputModality
import com.garvimex.theme.rememberDialogButtonFocusRequester

@Composable
internal fun HazardLatchAlertDialog(
    isDark: Boolean,
    message: String,
    isBusy: Boolean,
    onDismiss: () -> Unit,
    onOpenReport: () -> Unit,
) {
    // One requester is attached to the Close button and is also handed to dialogInputModality on
    // the column, which links that modifier to the Close button.
    val initialFocus = rememberDialogButtonFocusRequester()
    Dialog(onDismissRequest = onDismiss) {
        UiInputModalityProvider {
            // Width stays between 400 and 480 dp. The background and border share
            // Radius.dialogShape, so the border follows the rounded background.
            Column(
                modifier = Modifier
                    .widthIn(min = 400.dp, max = 480.dp)
                    .background(DS.surface(isDark), Radius.dialogShape)
                    .border(1.dp, DS.border(isDark), Radius.dialogShape)
                    .padding(24.dp)
                    .dialogInputModality(initialFocus),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                Text(
                    text = t(TrKey.APP_HAZARD_LIMIT_EXCEEDED),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = DS.textPrimary(isDark),
                )
                // A blank message, such as an empty string or only spaces, drops the body text and
                // leaves just the title above the buttons.
                if (message.isNotBlank()) {
                    Text(
                        text = message,
                        style = MaterialTheme.typography.bodyMedium,
                        color = DS.textSub(isDark),
                    )
                }
                // Each button takes weight 1f, so the two split the row width evenly after the 10
                // dp gap.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .dialogFocusGroup(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Clicks are ignored while an operation is in progress
                    SecondaryButton(
                        text = t(TrKey.DATA_CLOSE),
                        onClick = remember(isBusy, onDismiss) { { if (!isBusy) onDismiss() } },
                        isDark = isDark,
                        modifier = Modifier.weight(1f).focusRequester(initialFocus),
                        enabled = !isBusy,
                    )
                    // The remember keys rebuild the lambda whenever isBusy or onOpenReport
                    // changes, so the handler always checks the current busy flag.
                    PrimaryButton(
                        text = t(TrKey.APP_OPEN_REPORT),
                        onClick = remember(isBusy, onOpenReport) { { if (!isBusy) onOpenReport() } },
                        modifier = Modifier.weight(1f),
                        enabled = !isBusy,
                    )
                }
            }
        }
    }
}
