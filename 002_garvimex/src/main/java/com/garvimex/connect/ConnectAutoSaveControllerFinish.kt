/*
 * After 12 s, resets the UI state to defaults unless the phase has changed in the meantime, so a
 * newer phase survives.
 */
package com.garvimex.connect

import kotlinx.coroutines.delay

private suspend fun finishAfterDelay(phase: ConnectAutoSavePhase) {
            delay(12_000)
            if (ConnectAutoSaveController._uiState.value.phase == phase) {
                ConnectAutoSaveController._uiState.value = ConnectAutoSaveUiState()
            }
        }
