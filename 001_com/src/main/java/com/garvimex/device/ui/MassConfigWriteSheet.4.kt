package com.garvimex.device.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.device.masswrite.MassConfigDeviceStatus
import com.garvimex.device.masswrite.MassConfigTemplateSnapshot
import com.garvimex.device.masswrite.MassConfigWriteUiState
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.Radius

@Composable
private fun ResultRow(serial: Int?, name: String, status: MassConfigDeviceStatus, message: String, isDark: Boolean) {
    val statusText = when (status) {
        MassConfigDeviceStatus.Pending -> t(TrKey.MASS_CONFIG_STATUS_PENDING)
        MassConfigDeviceStatus.Writing -> t(TrKey.MASS_CONFIG_STATUS_WRITING)
        MassConfigDeviceStatus.Ok -> t(TrKey.MASS_CONFIG_STATUS_OK)
        MassConfigDeviceStatus.Skipped -> t(TrKey.MASS_CONFIG_STATUS_SKIPPED)
        MassConfigDeviceStatus.Error -> t(TrKey.MASS_CONFIG_STATUS_ERROR)
    }
    val statusColor = when (status) {
        MassConfigDeviceStatus.Ok -> if (isDark) DS.green400 else DS.green600
        MassConfigDeviceStatus.Error -> DS.dangerFg(isDark)
        MassConfigDeviceStatus.Writing -> DS.textPrimary(isDark)
        else -> DS.textMuted(isDark)
    }
    // Pending and Skipped keep the plain surface; the tints are stronger in dark theme.
    val rowBg = when (status) {
        MassConfigDeviceStatus.Ok -> if (isDark) DS.green600.copy(alpha = 0.14f) else DS.green600.copy(alpha = 0.08f)
        MassConfigDeviceStatus.Error -> DS.dangerFg(isDark).copy(alpha = if (isDark) 0.16f else 0.08f)
        MassConfigDeviceStatus.Writing -> DS.blue600.copy(alpha = if (isDark) 0.16f else 0.08f)
        else -> DS.surface(isDark)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(rowBg, Radius.chipShape)
            .border(1.dp, DS.border(isDark).copy(alpha = 0.55f), Radius.chipShape)
            .padding(horizontal = 8.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weights 0.9, 1.2 and 1.4 sum to 3.5, giving about 26%, 34% and 40% of the row width.
        // A missing serial shows a dash.
        Text(
            text = serial?.toString() ?: "—",
            style = MaterialTheme.typography.bodySmall,
            color = DS.textPrimary(isDark),
            maxLines = 1,
            modifier = Modifier.weight(0.9f)
        )
        Text(
            text = name,
            style = MaterialTheme.typography.bodySmall,
            color = DS.textPrimary(isDark),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1.2f)
        )
        // The error message is only appended for failed devices
        Text(
            text = if (message.isNotBlank() && status == MassConfigDeviceStatus.Error) "$statusText: $message" else statusText,
            style = MaterialTheme.typography.bodySmall,
            color = statusColor,
            fontWeight = FontWeight.Medium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1.4f)
        )
    }
}

/**
 * Returns the current value at the time of the call.
 */
private fun massConfigWriteSheetHostState(uiDelegate: State<MassConfigWriteUiState>): MassConfigWriteUiState {
    return uiDelegate.value
}

/**
 * Closes the confirm dialog on every path; the write starts only when canStart is true and the
 * form yields a snapshot, otherwise nothing else happens.
 */
private fun massConfigSetupSheetStart(canStart: Boolean, form: DeviceConfigFormState, showConfirm: MutableState<Boolean>, onStart: (String, Int, Int, MassConfigTemplateSnapshot) -> Unit, baseName: String, startIndex: Int, count: Int) {
    // Runs before the checks so the dialog also closes when the start is refused.
    showConfirm.value = false
    if (canStart) {
        val snapshot = form.snapshot()
        // A null snapshot silently cancels the start, leaving the sheet open with the dialog
        // dismissed.
        if (snapshot != null) {
            // The base name is trimmed here, so surrounding spaces never reach the writer.
            onStart(baseName.trim(), startIndex, count, snapshot)
        }
    }
}
