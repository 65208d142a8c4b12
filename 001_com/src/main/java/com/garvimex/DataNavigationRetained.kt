package com.garvimex

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garvimex.device.DeviceGateway

/**
 * Long-lived data screen state: screen model, sessions chosen for loading (catalog
 * indices), table filter (loaded session indices; empty means all), sort, derived
 * columns and open dialogs.
 */
@Stable
class DataNavigationRetained(manager: DeviceGateway) {
    val viewModel = DataViewModel(manager)

    var showSessionPicker by mutableStateOf(false)

    val selectedSessionIndexesForLoad = mutableStateListOf<Int>()

    var showSessionAnalysis by mutableStateOf(false)

    val selectedTableSessionIndexes = mutableStateListOf<Int>()

    var showDerivedDewPoint by mutableStateOf(false)

    var showDerivedAbsoluteHumidity by mutableStateOf(false)

    /** Table sort; null means session and measure order. */
    var tableSortState by mutableStateOf<DataTableSortState?>(null)

    var showDataInfoSettings by mutableStateOf(false)

    var dataInfoSettingsMenuY by mutableIntStateOf(0)
}
