/*
 * These handlers turn chart-screen actions into updates of the shared ChartNavigationRetained and
 * calls to manager.instrument.getSessions. Each handler reads Compose state through small reader
 * helpers, changes the picker visibility or the selected indexes, and then makes a request. The
 * three picker openers behave the same way. Refresh and confirm send a load with the first flag
 * true and an optional set of indexes.
 */
package com.garvimex

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.layout.LayoutCoordinates
import com.garvimex.device.DeviceGateway
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo

// Click and load handlers for the chart screen: chart export, opening the session picker,
// and refreshing the session catalog.

internal fun exportChartClick(
    density: Float,
    savedPrefix: String,
    saveFailedText: String,
    chartLayoutCoordsState: MutableState<LayoutCoordinates?>,
    exportResultState: MutableState<String?>,
) {
    // A null path means the export failed, and the user sees saveFailedText instead of a path.
    val path = exportChartToImage(chartLayoutCoordsState.readChartLayoutCoords(), density, "chart")
    exportResultState.setExportResult(if (path != null) "$savedPrefix$path" else saveFailedText)
}

internal fun openSessionPickerFromToolbar(
    chartRetained: ChartNavigationRetained,
    manager: DeviceGateway,
    availableSessionsState: State<List<SessionInfo>>,
) {
    // The picker is shown before the catalog check, so it opens even while the request is still
    // pending.
    chartRetained.showSessionPicker = true
    // Sessions are requested only when the list in state is empty, so reopening the picker does
    // not request them again.
    if (availableSessionsState.readAvailableSessions().isEmpty()) {
        manager.instrument.getSessions(false)
    }
}

internal fun refreshChartSessions(
    chartRetained: ChartNavigationRetained,
    chartState: ChartState?,
    manager: DeviceGateway,
    availableSessionsState: State<List<SessionInfo>>,
    dataState: State<DeviceData?>,
) {
    // Fall back to the sessions of the current device data when no catalog has been loaded yet
    val catalogSessions = availableSessionsState.readAvailableSessions().takeIf { it.isNotEmpty() }
        ?: dataState.readData()?.sessions.orEmpty()
    // A null result sends the reload down the path with no index set.
    val indexes = chartRetained.resolveChartRefreshCatalogSelection(chartState, catalogSessions)
    // The selection is synced even when indexes is null, which clears it to empty so the picker
    // matches the load.
    chartRetained.syncSelectedSessionIndexesForLoad(indexes.orEmpty())
    // Without resolved indexes, the reload requests all sessions.
    if (indexes != null) {
        manager.instrument.getSessions(true, indexes, true)
    } else {
        manager.instrument.getSessions(true, forceRefresh = true)
    }
}

internal fun confirmSessionPicker(
    chartRetained: ChartNavigationRetained,
    manager: DeviceGateway,
    isLoadingState: State<Boolean>,
) {
    // A confirm during loading is ignored and leaves the picker open.
    if (isLoadingState.readIsLoading()) return
    // The selection is copied into a set before the picker is hidden, which also removes duplicate
    // indexes.
    val idx = chartRetained.selectedSessionIndexesForLoad.toSet()
    chartRetained.showSessionPicker = false
    if (idx.isNotEmpty()) manager.instrument.getSessions(true, idx)
    else manager.instrument.getSessions(true)
}

internal fun openSessionPickerFromNoMeasurementsCard(
    chartRetained: ChartNavigationRetained,
    manager: DeviceGateway,
    availableSessionsState: State<List<SessionInfo>>,
) {
    // This handler repeats the toolbar opener, so change all three openers together.
    chartRetained.showSessionPicker = true
    if (availableSessionsState.readAvailableSessions().isEmpty()) {
        manager.instrument.getSessions(false)
    }
}

internal fun openSessionPickerFromNoDataCard(
    chartRetained: ChartNavigationRetained,
    manager: DeviceGateway,
    availableSessionsState: State<List<SessionInfo>>,
) {
    // This is the same flow as the other picker openers.
    chartRetained.showSessionPicker = true
    if (availableSessionsState.readAvailableSessions().isEmpty()) {
        manager.instrument.getSessions(false)
    }
}
