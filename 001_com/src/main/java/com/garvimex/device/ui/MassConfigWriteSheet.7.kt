/*
 * Draws the controls of the mass config write progress sheet from a shared UI state, and sends
 * each button press straight to MassConfigWriteController. When the phase is AwaitingDecision and
 * an error is pending, it shows the error text with retry, skip and abort choices. Below that, one
 * right-aligned button row changes with the phase: pause and stop, resume and stop, or finish.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.t
import com.garvimex.TrKey
import com.garvimex.device.masswrite.MassConfigErrorDecision
import com.garvimex.device.masswrite.MassConfigWriteController
import com.garvimex.device.masswrite.MassConfigWritePhase
import com.garvimex.theme.DS
import com.garvimex.theme.CompactSecondaryButton
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton

/**
 * Reading uiState.value inside composition subscribes this function to the state, so a phase
 * change from the controller redraws the buttons.
 */
@Composable
private fun MassConfigProgressSheetContent(
    isDark: Boolean,
    uiState: State<MassConfigWriteUiState>,
    onDismiss: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Both checks must hold, so a pendingError left set in any other phase stays hidden, and
        // AwaitingDecision without an error shows no choices.
        if (
            uiState.value.phase == MassConfigWritePhase.AwaitingDecision &&
            uiState.value.pendingError != null
        ) {
            // A pending error with a null message still gets its buttons, with an empty text line
            // above them.
            Text(
                text = uiState.value.pendingError?.message.orEmpty(),
                style = MaterialTheme.typography.bodySmall,
                color = DS.dangerFg(isDark),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each of the three buttons passes one fixed decision to resolveError. What
                // happens next is decided by the controller, not here.
                CompactSecondaryButton(
                    text = t(TrKey.MASS_CONFIG_RETRY),
                    onClick = { MassConfigWriteController.resolveError(MassConfigErrorDecision.Retry) },
                    darkTheme = isDark,
                )
                CompactSecondaryButton(
                    text = t(TrKey.MASS_CONFIG_SKIP),
                    onClick = { MassConfigWriteController.resolveError(MassConfigErrorDecision.Skip) },
                    darkTheme = isDark,
                )
                CompactSecondaryButton(
                    text = t(TrKey.MASS_CONFIG_ABORT),
                    onClick = { MassConfigWriteController.resolveError(MassConfigErrorDecision.Abort) },
                    darkTheme = isDark,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        ) {
            // The else branch takes every phase other than Running, WaitingAttach and Paused. This
            // includes AwaitingDecision, so Finish appears there below the retry, skip and abort
            // row.
            when (uiState.value.phase) {
                MassConfigWritePhase.Running, MassConfigWritePhase.WaitingAttach -> {
                    SecondaryButton(
                        text = t(TrKey.MASS_CONFIG_PAUSE),
                        onClick = { MassConfigWriteController.pause() },
                        darkTheme = isDark,
                    )
                    SecondaryButton(
                        text = t(TrKey.MASS_CONFIG_STOP),
                        onClick = { MassConfigWriteController.stop() },
                        darkTheme = isDark,
                    )
                }

                MassConfigWritePhase.Paused -> {
                    PrimaryButton(text = t(TrKey.MASS_CONFIG_RESUME), onClick = { MassConfigWriteController.resume() })
                    SecondaryButton(
                        text = t(TrKey.MASS_CONFIG_STOP),
                        onClick = { MassConfigWriteController.stop() },
                        darkTheme = isDark,
                    )
                }

                else -> {
                    // Finish only calls the caller's onDismiss and makes no call on the
                    // controller.
                    PrimaryButton(text = t(TrKey.MASS_CONFIG_FINISH), onClick = onDismiss)
                }
            }
        }
    }
}
