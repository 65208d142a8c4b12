package com.garvimex.connect

import kotlinx.coroutines.delay

internal suspend fun finishAfterDelay(phase: ConnectAutoSavePhase) {
    // The finished phase stays visible twelve seconds before resetting.
    delay(ConnectAutoSaveController.BANNER_CLEAR_MS)
    // Reset the state only if no newer phase replaced it meanwhile.
    if (ConnectAutoSaveController._uiState.value.phase == phase) {
        ConnectAutoSaveController._uiState.value = ConnectAutoSaveUiState()
    }
}
