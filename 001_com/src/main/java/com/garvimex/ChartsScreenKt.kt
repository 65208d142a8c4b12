package com.garvimex

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.layout.LayoutCoordinates
import com.garvimex.device.DeviceGateway
import com.garvimex.device.data.DeviceData

// Click and load handlers for the chart screen: chart export, opening the session picker,
// and refreshing the session catalog.

private fun exportChartClick(
    density: Float,
    savedPrefix: String,
    saveFailedText: String,
    chartLayoutCoordsDelegate: MutableState<LayoutCoordinates?>,
    exportResultDelegate: MutableState<String?>,
) {
    val path = exportChartToImage(chartsScreenChartLayoutCoords(chartLayoutCoordsDelegate), density, "chart")
    // A null path means the export failed.
    setExportResult(exportResultDelegate, if (path != null) "$savedPrefix$path" else saveFailedText)
}

private fun openSessionPickerOne(
    chartRetained: ChartNavigationRetained,
    manager: DeviceGateway,
    availableSessionsDelegate: State<List<SessionInfo>>,
) {
    chartRetained.showSessionPicker = true
    // The catalog is fetched only when none is held, so reopening the picker does not refetch it.
    if (chartsScreenAvailableSessions(availableSessionsDelegate).isEmpty()) {
        manager.instrument.getSessions(false)
    }
}

private fun refreshChartSessions(
    chartRetained: ChartNavigationRetained,
    chartState: ChartState,
    manager: DeviceGateway,
    availableSessionsDelegate: State<List<SessionInfo>>,
    dataDelegate: State<DeviceData?>,
) {
    // Fall back to the sessions of the current device data when no catalog has been loaded yet
    val catalogSessions = chartsScreenAvailableSessions(availableSessionsDelegate).takeIf { it.isNotEmpty() }
        ?: chartsScreenData(dataDelegate)?.sessions.orEmpty()
    val indexes = chartRetained.resolveChartRefreshCatalogSelection(chartState, catalogSessions)
    // A null selection is stored as an empty list, so the stored indexes never stay stale from an
    // earlier refresh.
    chartRetained.syncSelectedSessionIndexesForLoad(indexes.orEmpty())
    // Without resolved indexes, the reload requests all sessions concatenated.
    if (indexes != null) {
        manager.instrument.getSessions(true, indexes, true)
    } else {
        manager.instrument.getSessions(true, concatAll = true)
    }
}

private fun confirmSessionPicker(
    chartRetained: ChartNavigationRetained,
    manager: DeviceGateway,
    isLoadingDelegate: State<Boolean>,
) {
    // Returning before the picker is hidden means a confirm during a load is ignored and the
    // picker stays open.
    if (chartsScreenIsLoading(isLoadingDelegate)) return
    // The set drops duplicate indexes. An empty selection loads without an index list instead of
    // passing an empty one.
    val idx = chartRetained.selectedSessionIndexesForLoad.toSet()
    chartRetained.showSessionPicker = false
    if (idx.isNotEmpty()) manager.instrument.getSessions(true, idx)
    else manager.instrument.getSessions(true)
}

private fun openSessionPickerTwo(
    chartRetained: ChartNavigationRetained,
    manager: DeviceGateway,
    availableSessionsDelegate: State<List<SessionInfo>>,
) {
    chartRetained.showSessionPicker = true
    if (chartsScreenAvailableSessions(availableSessionsDelegate).isEmpty()) {
        manager.instrument.getSessions(false)
    }
}

private fun openSessionPickerThree(
    chartRetained: ChartNavigationRetained,
    manager: DeviceGateway,
    availableSessionsDelegate: State<List<SessionInfo>>,
) {
    chartRetained.showSessionPicker = true
    if (chartsScreenAvailableSessions(availableSessionsDelegate).isEmpty()) {
        manager.instrument.getSessions(false)
    }
}
