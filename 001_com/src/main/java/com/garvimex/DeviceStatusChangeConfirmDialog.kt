/*
 * Shows a modal confirmation before a device leaves its recording state, offering to keep
 * recording or to stop and save. The message is assembled by buildStopRecordingMessage from a
 * translated prefix, the quoted and bolded localized title of the target status, and a translated
 * suffix. quotedModeLabel picks the quote marks from the current app language. Dismissing the
 * dialog runs the same callback as the keep-recording button, and that button's focus requester is
 * also given to dialogInputModality on the card.
 */
package com.garvimex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.AnnotatedString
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
import com.garvimex.theme.AppDialogCard
import com.garvimex.theme.DS
import com.garvimex.theme.DialogButtonRow
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import com.garvimex.theme.UiInputModalityProvider
import com.garvimex.theme.dialogInputModality
import com.garvimex.theme.rememberDialogButtonFocusRequester

/**
 * Localized recording stop confirmation with continue / stop-and-save options.
 */
@Composable
fun DeviceStatusChangeConfirmDialog(
    targetStatus: DeviceStatus,
    isDark: Boolean = LocalThemeIsDark.current.value,
    onKeepRecording: () -> Unit,
    onStopAndSave: () -> Unit
) {
    // One requester is shared by the card's dialogInputModality and the continue button's
    // focusRequester modifier, so both point at that same button.
    val continueFocusRequester = rememberDialogButtonFocusRequester()
    // Any dismissal, such as back press or a tap outside, counts as keep recording, so the
    // stop-and-save callback runs only when its button is pressed.
    Dialog(onDismissRequest = onKeepRecording) {
        UiInputModalityProvider {
            AppDialogCard(
                isDark = isDark,
                modifier = Modifier
                    .widthIn(min = 560.dp, max = 600.dp)
                    .dialogInputModality(continueFocusRequester)
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The title and message are rebuilt on each recomposition, so they follow
                    // changes to the status title or the app language.
                    val targetTitle = targetStatus.localizedTitle()
                    val message = buildStopRecordingMessage(targetTitle)
                    Text(
                        text = message,
                        color = DS.textPrimary(isDark),
                        lineHeight = 22.sp,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    DialogButtonRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The 0.42/0.58 weights split the row width left after the 10dp gap; for
                        // example, 510dp of free width gives 214.2dp to continue and 295.8dp to
                        // stop-and-save.
                        SecondaryButton(
                            text = t(TrKey.DEVICE_STATUS_CHANGE_CONTINUE_RECORDING),
                            onClick = onKeepRecording,
                            isDark = isDark,
                            modifier = Modifier
                                .weight(0.42f)
                                .focusRequester(continueFocusRequester)
                        )
                        PrimaryButton(
                            text = t(TrKey.DEVICE_STATUS_CHANGE_STOP_AND_SAVE),
                            onClick = onStopAndSave,
                            modifier = Modifier.weight(0.58f)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Only the quoted title is bold. No separator is inserted, so any spacing around the title must
 * come from the prefix and suffix strings.
 */
@Composable
@ReadOnlyComposable
private fun buildStopRecordingMessage(modeTitle: String): AnnotatedString = buildAnnotatedString {
    append(t(TrKey.DEVICE_STATUS_CHANGE_STOP_RECORDING_PREFIX))
    withStyle(
        SpanStyle(fontWeight = FontWeight.Bold)
    ) {
        append(quotedModeLabel(modeTitle))
    }
    append(t(TrKey.DEVICE_STATUS_CHANGE_STOP_RECORDING_SUFFIX))
}

@Composable
@ReadOnlyComposable
private fun quotedModeLabel(modeTitle: String): String {
    // English uses curly double quotes and every other language uses guillemets: a title X becomes
    // “X” in English and «X» otherwise.
    val language = LocalAppLanguage.current
    return if (language == AppLanguage.EN) {
        "“$modeTitle”"
    } else {
        "«$modeTitle»"
    }
}
