/*
 * Recomputes a device key on each recomposition and restarts the clearing effect whenever that key
 * changes.
 */
package com.garvimex.ui.simple

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.garvimex.LocalAppDependencies
import com.garvimex.MainScreensRetained

/** Clears session-picker and chart caches when another device becomes active. */
@Composable
fun SimpleDeviceSwitchEffect(retained: MainScreensRetained) {
    val manager = LocalAppDependencies.current.manager
    // Collecting the flow as state makes the UI recompose when it emits, so the key is recomputed.
    val uiDevice by manager.ecl.uiDevice.collectAsState()
    // Prefers the manager's device serial; a null key is still a distinct key.
    val deviceKey = manager.device?.serialNumber ?: uiDevice?.serialNumber
    // Also runs on first composition, not only on later changes.
    LaunchedEffect(deviceKey) {
        retained.data.selectedSessionIndexesForLoad.clear()
        retained.data.selectedTableSessionIndexes.clear()
        retained.data.showSessionPicker = false
        retained.chart.resetForNewDevice()
    }
}
