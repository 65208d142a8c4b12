/*
 * Asks the user whether to keep or stop a recording when the device is about to switch to
 * `targetStatus`. The message puts the target mode's localized title, quoted and bold, between a
 * translated prefix and suffix. Two buttons below it call back into the caller: keep recording
 * (also run when the dialog is dismissed) or stop and save. One focus requester is shared between
 * the card's input-modality modifier and the keep-recording button.
 */
package com.garvimex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceStatus
import com.garvimex.device.localizedTitle
import com.garvimex.theme.DS
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import com.garvimex.theme.DialogButtonRow
import com.garvimex.theme.AppDialogCard
import com.garvimex.theme.UiInputModalityProvider
import com.garvimex.theme.dialogInputModality
import com.garvimex.theme.rememberDialogButtonFocusRequester

@Composable
fun DeviceStatusChangeConfirmDialog(
    targetStatus: DeviceStatus,
    isDark: Boolean = LocalThemeIsDark.current.value,
    onKeepRecording: () -> Unit,
    onStopAndSave: () -> Unit,
) {
    // This requester is both passed to `dialogInputModality` and attached to the keep-recording
    // button, so both refer to the same focus target.
    val firstButtonFocus = rememberDialogButtonFocusRequester()
    // Dismissing the dialog runs the same callback as the keep-recording button, so leaving
    // without choosing never stops the recording.
    Dialog(onDismissRequest = onKeepRecording) {
        UiInputModalityProvider {
            AppDialogCard(
                isDark = isDark,
                modifier = Modifier
                    .widthIn(min = 560.dp, max = 600.dp)
                    .dialogInputModality(firstButtonFocus),
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Text(
                        text = buildStopRecordingMessage(targetStatus.localizedTitle()),
                        color = DS.textPrimary(isDark),
                        lineHeight = 22.sp,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The weights 0.42 and 0.58 split the width left after the 10dp gap, so the
                    // stop-and-save button gets the larger share.
                    DialogButtonRow(arrangement = Arrangement.spacedBy(10.dp)) {
                        SecondaryButton(
                            text = t(TrKey.DEVICE_STATUS_CHANGE_CONTINUE_RECORDING),
                            onClick = onKeepRecording,
                            isDark = isDark,
                            modifier = Modifier
                                .weight(0.42f)
                                .focusRequester(firstButtonFocus),
                        )
                        PrimaryButton(
                            text = t(TrKey.DEVICE_STATUS_CHANGE_STOP_AND_SAVE),
                            onClick = onStopAndSave,
                            modifier = Modifier.weight(0.58f),
                        )
                    }
                }
            }
        }
    }
}

/**
 * The message is built as prefix, then the bold quoted title, then suffix. For example, a title
 * "Idle" in English gives the prefix, a bold “Idle”, then the suffix. It is read-only composable
 * because it only reads composition locals through `t` and `quotedModeLabel`.
 */
@Composable
@ReadOnlyComposable
private fun buildStopRecordingMessage(modeTitle: String) = buildAnnotatedString {
    append(t(TrKey.DEVICE_STATUS_CHANGE_STOP_RECORDING_PREFIX))
    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
        append(quotedModeLabel(modeTitle))
    }
    append(t(TrKey.DEVICE_STATUS_CHANGE_STOP_RECORDING_SUFFIX))
}

/**
 * English wraps the title in curly double quotes, and every other language uses guillemets, for
 * example «Idle».
 */
@Composable
@ReadOnlyComposable
private fun quotedModeLabel(modeTitle: String): String =
    if (LocalAppLanguage.current == AppLanguage.EN) "“$modeTitle”" else "«$modeTitle»"
