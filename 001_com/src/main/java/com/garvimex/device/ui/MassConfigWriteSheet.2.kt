/*
 * Builds a bottom sheet for writing one device configuration to many devices, with a confirmation
 * dialog before the write starts. The base name and a template snapshot come from the shared form
 * state. The start index and count are kept as raw text so the fields can be edited freely, then
 * parsed with fallbacks to drive a preview of the first and last generated names. SheetActions
 * receives `showConfirm` to open the dialog, and the dialog's button row receives the parsed
 * values and `onStart`.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.garvimex.TrKey
import com.garvimex.device.DeviceConfig
import com.garvimex.device.masswrite.MassConfigDeviceNaming
import com.garvimex.device.masswrite.MassConfigTemplateSnapshot
import com.garvimex.t
import com.garvimex.theme.AppDialogCard
import com.garvimex.theme.DS
import com.garvimex.theme.Dimens
import com.garvimex.theme.DialogButtonRow
import com.garvimex.theme.DsBottomSheet
import com.garvimex.theme.InnerContainer

// Setup sheet for a mass configuration write: naming range, source label, and a confirmation
// dialog shown before the write starts.
@Composable
private fun MassConfigSetupSheet(
    form: DeviceConfigFormState,
    isDark: Boolean,
    onDismiss: () -> Unit,
    onStart: (String, Int, Int, MassConfigTemplateSnapshot) -> Unit,
) {

    // `showConfirm` is also passed to SheetActions and ButtonRowContent, so either of them can
    // change it; the confirmation dialog is drawn only while it is true.
    val showConfirm = remember { mutableStateOf(false) }
    val startIndexText = remember { mutableStateOf("1") }
    val countText = remember { mutableStateOf("10") }
    val loadedTemplateName = remember { mutableStateOf<String?>(null) }

    val baseName = form.name
    // Non-numeric or blank text falls back to 1, and negative numbers are raised to 0. For
    // example, "-5" becomes 0 and "abc" becomes 1.
    val startIndex = startIndexText.value.toIntOrNull()?.coerceAtLeast(0) ?: 1
    // The count is clamped to 1..200: "500" becomes 200, "0" becomes 1, and empty text becomes 10.
    val count = countText.value.toIntOrNull()?.coerceIn(1, 200) ?: 10
    // The preview uses the coerced values, and these same `startIndex` and `count` are later
    // handed to ButtonRowContent, so the names shown match the values passed on.
    val (previewFirst, previewLast) = MassConfigDeviceNaming.previewRange(baseName, startIndex, count)
    val willTruncate = MassConfigDeviceNaming.willTruncateBase(baseName, startIndex, count)

    // One `scheduleNow` feeds both `snapshot` and `scheduleError`, so the template and the error
    // message are judged against the same instant.
    val scheduleNow = rememberScheduleTime(form.startType == DeviceConfig.StartType.TIME)
    // The snapshot can be null, and a null snapshot disables starting.
    val pendingTemplate = form.snapshot(scheduleNow)
    // The gate checks the raw text, not the coerced values. "abc" blocks starting even though the
    // preview shows the default index 1, and a count of "0" blocks it, while "500" passes and is
    // clamped to 200. The snapshot's `periodLow` must be at most 3600.
    val canStart =
        baseName.isNotBlank() &&
            startIndexText.value.toIntOrNull() != null &&
            countText.value.toIntOrNull()?.let { it >= 1 } == true &&
            pendingTemplate != null &&
            pendingTemplate.periodLow <= 3600

    val templateName = loadedTemplateName.value
    // The label names the form as the source until `loadedTemplateName`, which is also passed into
    // SheetBody, holds a name.
    val sourceLabel = if (templateName == null) {
        t(TrKey.MASS_CONFIG_SOURCE_FORM)
    } else {
        "${t(TrKey.MASS_CONFIG_SOURCE_TEMPLATE)}: $templateName"
    }

    DsBottomSheet(
        visible = true,
        onDismiss = onDismiss,
        title = t(TrKey.MASS_CONFIG_TITLE),
        subtitle = t(TrKey.MASS_CONFIG_SUBTITLE),
        isDark = isDark,
        maxWidth = 880.dp,
        height = 0.92f,
        true,
        actions = { SheetActions(onDismiss, isDark, canStart, showConfirm) },
    ) {
        SheetBody(
            isDark = isDark,
            sourceLabel = sourceLabel,
            form = form,
            scheduleNow = scheduleNow,
            startIndexText = startIndexText,
            countText = countText,
            previewFirst = previewFirst,
            previewLast = previewLast,
            willTruncate = willTruncate,
            loadedTemplateName = loadedTemplateName,
        )
    }

    if (showConfirm.value) {
        // Dismissing the dialog only clears `showConfirm`, so the sheet and its field values stay
        // as they were.
        Dialog(onDismissRequest = { showConfirm.value = false }) {
            AppDialogCard(isDark = isDark) {
                Column(verticalArrangement = Arrangement.spacedBy(Dimens.sm)) {
                    Text(
                        text = t(TrKey.MASS_CONFIG_CONFIRM_TITLE),
                        color = DS.textPrimary(isDark),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth(), contentPadding = 10.dp) {
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(
                                text = t(TrKey.MASS_CONFIG_TIME_SYNC_BANNER),
                                color = DS.textPrimary(isDark),
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Text(
                                text = t(TrKey.MASS_CONFIG_WIPE_BANNER),
                                color = DS.dangerFg(isDark),
                                style = MaterialTheme.typography.bodySmall,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    Text(
                        text = t(TrKey.MASS_CONFIG_CONFIRM_QUESTION),
                        color = DS.textPrimary(isDark),
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The error is computed with the same `scheduleNow` used for the snapshot, so
                    // it reflects the template about to be written.
                    ScheduleErrorText(form.scheduleError(now = scheduleNow), isDark)
                    DialogButtonRow {
                        // This row receives the coerced `startIndex` and `count`, the snapshot
                        // gate `canStart`, and `showConfirm`, which lets it close the dialog.
                        ButtonRowContent(
                            isDark = isDark,
                            canStart = canStart,
                            form = form,
                            onStart = onStart,
                            baseName = baseName,
                            startIndex = startIndex,
                            count = count,
                            showConfirm = showConfirm,
                        )
                    }
                }
            }
        }
    }
}
