/*
 * Shows an alert that a hazard limit was exceeded, with a translated title, an optional message
 * and two actions: close and open report. The content wraps the body in UiInputModalityProvider,
 * and the body lays out a width-bounded surface column with the title helper and a button row. One
 * caller-owned FocusRequester goes both to dialogInputModality and to the close button. While
 * isBusy is true, both buttons are disabled and their click lambdas do nothing.
 */
package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.theme.DS
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.dialogFocusGroup
import com.garvimex.theme.dialogInputModality
import com.garvimex.theme.UiInputModalityProvider

// Content of the hazard latch alert dialog: the dialog surface, its title, message and the two action buttons.
@Composable
private fun HazardLatchAlertDialogContent(
    isDark: Boolean,
    firstButtonFocus: FocusRequester,
    message: String,
    isBusy: Boolean,
    onDismiss: () -> Unit,
    onOpenReport: () -> Unit,
) {
    // Every parameter is passed to the body unchanged; the provider only wraps it.
    UiInputModalityProvider {
        HazardLatchAlertDialogBody(
            isDark = isDark,
            firstButtonFocus = firstButtonFocus,
            message = message,
            isBusy = isBusy,
            onDismiss = onDismiss,
            onOpenReport = onOpenReport,
        )
    }
}

@Composable
private fun HazardLatchAlertDialogBody(
    isDark: Boolean,
    firstButtonFocus: FocusRequester,
    message: String,
    isBusy: Boolean,
    onDismiss: () -> Unit,
    onOpenReport: () -> Unit,
) {
    // Background and border use the same dialog shape, so the border follows its corners. Padding
    // comes after both, so it insets the content and not the painted surface.
    Column(
        modifier = Modifier
            .widthIn(min = 400.dp, max = 480.dp)
            .background(DS.surface(isDark), Radius.dialogShape)
            .border(1.dp, DS.border(isDark), Radius.dialogShape)
            .padding(24.dp)
            .dialogInputModality(firstButtonFocus),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        HazardLatchAlertDialogTitle(isDark, message)

        // Both buttons take weight(1f), so they split the row evenly. At 480 dp, minus 48 dp of
        // padding and the 10 dp gap, each button is 211 dp wide.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .dialogFocusGroup(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Clicks are ignored while an operation is in progress.
            val dismissBusyEnabled = !isBusy
            // The remembered lambda is rebuilt when the busy flag or the callback changes. Its own
            // check stops onDismiss from running while busy, even apart from the button's enabled
            // state.
            val onDismissClick = remember(dismissBusyEnabled, onDismiss) {
                {
                    if (dismissBusyEnabled) onDismiss()
                }
            }
            // The shared requester attaches here, so the close button is the node that
            // firstButtonFocus refers to.
            SecondaryButton(
                text = t(TrKey.DATA_CLOSE),
                onClick = onDismissClick,
                isDark = isDark,
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(firstButtonFocus),
                enabled = !isBusy,
            )
            val openReportEnabled = !isBusy
            // This uses the same pattern as the close button: the lambda is keyed on the flag and
            // the callback, and it does nothing while busy.
            val onOpenReportClick = remember(openReportEnabled, onOpenReport) {
                {
                    if (openReportEnabled) onOpenReport()
                }
            }
            PrimaryButton(
                text = t(TrKey.APP_OPEN_REPORT),
                onClick = onOpenReportClick,
                modifier = Modifier.weight(1f),
                enabled = !isBusy,
            )
        }
    }
}

@Composable
private fun ColumnScope.HazardLatchAlertDialogTitle(isDark: Boolean, message: String) {
    Text(
        text = t(TrKey.APP_HAZARD_LIMIT_EXCEEDED),
        color = DS.textPrimary(isDark),
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium,
    )
    // An empty or whitespace-only message adds no Text, so no extra 20 dp gap appears.
    if (message.isNotBlank()) {
        Text(
            text = message,
            color = DS.textSub(isDark),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
