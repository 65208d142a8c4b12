/*
 * Displays the progress of a mass configuration write in a bottom sheet, plus a header row for a
 * per-device results table. The sheet reads the shared uiState flow of MassConfigWriteController.
 * It builds its subtitle from the session's counts and delegates dismissal, body and content to
 * helper functions, handing them the state holder.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.device.masswrite.MassConfigWriteController
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.DsBottomSheet

// Shows nothing until the controller holds an active session.
@Composable
private fun MassConfigProgressSheet(onDismiss: () -> Unit, isDark: Boolean) {
    val uiState = MassConfigWriteController.uiState.collectAsState()
    // When the session becomes null the function returns before calling DsBottomSheet, so the
    // sheet leaves composition.
    val session = uiState.value.session ?: return
    // Counts are passed as strings into the format's two slots, e.g. 3 successes of 10 targets.
    val progressLabel =
        t(TrKey.MASS_CONFIG_PROGRESS_FMT, session.successCount.toString(), session.targetCount.toString())
    // expanded is fixed at true, so visibility depends only on whether a session exists.
    DsBottomSheet(
        expanded = true,
        onDismiss = { progressSheetDismiss(onDismiss, uiState) },
        title = t(TrKey.MASS_CONFIG_TITLE),
        subtitle = progressLabel,
        isDark = isDark,
        maxWidth = 900.dp,
        heightFraction = 0.92f,
        dismissOnBackPress = true,
        body = { progressSheetBody(isDark, uiState, onDismiss) },
    ) {
        // The sheet's lambda receiver is passed explicitly, with the session captured during this
        // composition.
        progressSheetContent(isDark, uiState, session, this)
    }
}

@Composable
private fun ResultHeader(isDark: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The weights 0.9, 1.2 and 1.4 total 3.5, splitting the width about 26%, 34% and 40%. Rows
        // meant to line up under these labels need the same weights.
        Text(t(TrKey.MASS_CONFIG_COL_SN), modifier = Modifier.weight(0.9f), color = DS.textMuted(isDark), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
        Text(t(TrKey.MASS_CONFIG_COL_NAME), modifier = Modifier.weight(1.2f), color = DS.textMuted(isDark), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
        Text(t(TrKey.MASS_CONFIG_COL_STATUS), modifier = Modifier.weight(1.4f), color = DS.textMuted(isDark), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
    }
}
