/*
 * Shows a modal dialog that reports a legacy device's current mode, taken from the decision's
 * status, and asks the user either to keep recording or to save and switch off. The caller owns
 * the busy flag and both callbacks. The dialog cannot dismiss itself, so it closes only when the
 * caller stops composing it. On entry, keyboard focus starts on the continue button.
 */
package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.garvimex.device.localizedTitle
import com.garvimex.hid.deviceops.LegacyDeviceOps
import com.garvimex.theme.DS
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.dialogFocusGroup
import com.garvimex.theme.UiInputModalityProvider
import com.garvimex.theme.dialogInputModality

/**
 * Holds no state of its own beyond focus. When isBusy is true, both buttons are disabled, their
 * callbacks are suppressed and a busy notice is shown below them.
 */
@Composable
internal fun LegacyNonOffDecisionDialog(
    isDark: Boolean,
    decision: LegacyDeviceOps.LegacyNonOffDecision,
    isBusy: Boolean,
    onContinue: () -> Unit,
    onSafeSaveAndOff: () -> Unit,
) {
    // The remembered requester stays the same instance across recompositions. It is attached to
    // the continue button and also passed to dialogInputModality, so both use one focus target.
    val firstButtonFocus = remember { FocusRequester() }
    // LaunchedEffect(Unit) runs once when the dialog enters composition, after the requester has
    // been attached. Focus therefore moves to the first button only at the start, not on every
    // recomposition.
    LaunchedEffect(Unit) { firstButtonFocus.requestFocus() }

    // The empty dismiss handler, together with the disabled back-press and outside-click
    // dismissal, forces the user to choose one of the two actions. Turning off the platform
    // default width lets widthIn bound the dialog to between 480 and 600 dp.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    ) {
        UiInputModalityProvider {
            Column(
                modifier = Modifier
                    .widthIn(min = 480.dp, max = 600.dp)
                    .background(DS.surface(isDark), Radius.dialogShape)
                    .border(1.dp, DS.border(isDark), Radius.dialogShape)
                    .padding(24.dp)
                    .dialogInputModality(firstButtonFocus),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(
                    text = t(TrKey.APP_LEGACY_RECORDING_TITLE),
                    style = MaterialTheme.typography.titleMedium,
                    color = DS.textPrimary(isDark),
                    fontWeight = FontWeight.SemiBold,
                )
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(DS.surface(isDark), Radius.panelShape)
                        .border(1.dp, DS.border(isDark), Radius.panelShape)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        text = t(TrKey.APP_LEGACY_CURRENT_MODE_LABEL),
                        style = MaterialTheme.typography.labelSmall,
                        color = DS.textMuted(isDark),
                    )
                    // The mode name is localized with the language read from LocalAppLanguage, so
                    // it follows the app's current language.
                    Text(
                        text = decision.status.localizedTitle(LocalAppLanguage.current),
                        style = MaterialTheme.typography.titleSmall,
                        color = DS.textPrimary(isDark),
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Text(
                    text = t(TrKey.APP_LEGACY_SAVE_OR_CONTINUE),
                    style = MaterialTheme.typography.bodyMedium,
                    color = DS.textSub(isDark),
                )
                // Both buttons take weight 1f and split the row evenly. Top alignment, together
                // with the 42 dp minimum height, keeps the buttons lined up if one label wraps to
                // more lines.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .dialogFocusGroup(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    SecondaryButton(
                        label = t(TrKey.DEVICE_STATUS_CHANGE_CONTINUE_RECORDING),
                        onClick = { if (!isBusy) onContinue() },
                        isDark = isDark,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 42.dp)
                            .focusRequester(firstButtonFocus),
                        enabled = !isBusy,
                    )
                    PrimaryButton(
                        label = t(TrKey.APP_LEGACY_SAVE_AND_OFF),
                        onClick = { if (!isBusy) onSafeSaveAndOff() },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 42.dp),
                        enabled = !isBusy,
                    )
                }
                // The notice appears only while busy, which makes the dialog grow by one line
                // under the buttons and shrink again when the flag clears.
                if (isBusy) {
                    Text(
                        text = t(TrKey.APP_DEVICE_OPERATION_BUSY),
                        style = MaterialTheme.typography.labelSmall,
                        color = DS.textMuted(isDark),
                    )
                }
            }
        }
    }
}
