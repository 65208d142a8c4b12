package com.garvimex.device.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.garvimex.LocalAppDependencies
import com.garvimex.common.UiMode
import com.garvimex.common.UiModePrefs
import com.garvimex.device.masswrite.MassConfigTemplateSnapshot
import com.garvimex.device.masswrite.MassConfigWriteController
import com.garvimex.device.masswrite.MassConfigWritePhase

// Shows the progress sheet while a mass-configuration session exists, otherwise the setup sheet.
@Composable
fun MassConfigWriteSheetHost(isDark: Boolean) {
    if (!UiModePrefs.isDesktopUiModeSupported() || UiModePrefs.mode() != UiMode.PRO) return
    val manager = LocalAppDependencies.current.manager
    val uiState by MassConfigWriteController.uiState.collectAsState()
    if (!uiState.sheetVisible) return

    // Terminal phases still count as a session, so the progress sheet stays up after Done, Stopped
    // or Failed until closed.
    val hasSession = uiState.isActive || uiState.phase == MassConfigWritePhase.Done ||
        uiState.phase == MassConfigWritePhase.Stopped || uiState.phase == MassConfigWritePhase.Failed
    if (hasSession && uiState.session != null) {
        // Keyed on uiState so the closure reads the current isActive; without the key it would
        // keep the first state and could skip stopping a running session.
        val onClose = remember(uiState) {
            {
                // A running session is stopped before dismissing; a finished one is only
                // dismissed.
                if (uiState.isActive) MassConfigWriteController.stop()
                MassConfigWriteController.dismiss()
            }
        }
        MassConfigProgressSheet(onDismiss = onClose, isDark = isDark)
    } else {
        // Without a setup form nothing is shown.
        val form = uiState.setupForm ?: return
        val onCancel = remember { { MassConfigWriteController.cancelSetup() } }
        val onStart = remember(manager) {
            { base: String, startIdx: Int, count: Int, snap: MassConfigTemplateSnapshot ->
                MassConfigWriteController.start(
                    manager,
                    base,
                    startIdx,
                    count,
                    snap,
                )
            }
        }
        MassConfigSetupSheet(
            form,
            isDark,
            onCancel,
            onStart,
        )
    }
}
