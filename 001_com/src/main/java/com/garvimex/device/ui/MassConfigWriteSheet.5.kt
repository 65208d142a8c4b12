/*
 * Builds a two-step setup sheet for writing a device configuration in bulk: a close/start row
 * first, then a cancel/confirm row once start is pressed. The shared showConfirm flag links the
 * two steps. The start button sets it, cancel clears it, and only the confirm button passes the
 * form, base name, start index and count to startMassConfig. Both start buttons are disabled
 * unless a device is present and nothing is busy.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.t
import com.garvimex.TrKey
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton

@Composable
fun MassConfigSetupSheet(
    hasDevice: Boolean,
    isBusy: Boolean,
    isDark: Boolean,
    onDismiss: () -> Unit,
    form: DeviceConfigFormState,
    onStart: (List<DeviceConfigRecord>, Int, Int, Boolean) -> Unit,
) {
    // Kept as a MutableState object rather than a delegated var so the child composables can read
    // and write the same flag.
    val showConfirm = remember { mutableStateOf(false) }
    var startIndexText by remember { mutableStateOf("1") }
    var countText by remember { mutableStateOf("1") }
    var loadedTemplateName by remember { mutableStateOf("") }

    // Gates both the first start button and the confirm button, so confirm turns disabled if the
    // device goes away or a busy state begins while the prompt is open.
    val canStart = hasDevice && !isBusy
    val baseName = form.name.trim()
    // Text that does not parse as an Int, such as "" or "abc", falls back to 1, so startIndex and
    // count always hold a number.
    val startIndex = startIndexText.toIntOrNull() ?: 1
    val count = countText.toIntOrNull() ?: 1

    // Drawn unconditionally, so the close/start row stays visible above the confirmation row.
    DialogButtons(
        onDismiss = onDismiss,
        isDark = isDark,
        canStart = canStart,
        showConfirm = showConfirm,
    )

    // Confirmation prompt shown after "start" is pressed
    if (showConfirm.value) {
        DialogButtonRow {
            // StartDialogButtons is a RowScope extension, so it has to be called inside a
            // row-scoped lambda like this one to use weight.
            StartDialogButtons(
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

@Composable
private fun RowScope.StartDialogButtons(
    isDark: Boolean,
    canStart: Boolean,
    form: DeviceConfigFormState,
    onStart: (List<DeviceConfigRecord>, Int, Int, Boolean) -> Unit,
    baseName: String,
    startIndex: Int,
    count: Int,
    showConfirm: MutableState<Boolean>,
) {
    SecondaryButton(
        text = t(TrKey.SETTINGS_CANCEL),
        onClick = { showConfirm.value = false },
        isDark = isDark,
        modifier = Modifier.weight(1f),
    )
    PrimaryButton(
        text = t(TrKey.MASS_CONFIG_CONFIRM_START),
        onClick = {
            startMassConfig(
                canStart = canStart,
                form = form,
                showConfirm = showConfirm,
                onStart = onStart,
                baseName = baseName,
                startIndex = startIndex,
                count = count,
            )
        },
        enabled = canStart,
        modifier = Modifier.weight(1f),
    )
}

@Composable
private fun DialogButtons(
    onDismiss: () -> Unit,
    isDark: Boolean,
    canStart: Boolean,
    showConfirm: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
    ) {
        SecondaryButton(
            text = t(TrKey.MASS_CONFIG_CLOSE),
            onClick = onDismiss,
            isDark = isDark,
        )
        PrimaryButton(
            text = t(TrKey.MASS_CONFIG_START),
            onClick = { showConfirm.value = true },
            enabled = canStart,
        )
    }
}
