/*
 * Translates session selections between catalog indices and indices into the loaded session list.
 * It keeps the data table filter and the load picker selection held in DataNavigationRetained
 * consistent with each other. The reconcile and sync functions copy selections in opposite
 * directions, and an empty table filter stands for all loaded sessions.
 */
package com.garvimex.ui.data

import com.garvimex.DataNavigationRetained
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.device.data.mapCatalogSelectionToLoadedIndices
import com.garvimex.device.data.sessionInfoMatchesCatalog

/**
 * Out-of-range filter indices are dropped, and if none survive every session is shown; for
 * example, filter [1,5] with three loaded sessions yields only index 1.
 */
fun buildSessionsForTable(
    loadedSessions: List<SessionInfo>,
    tableFilter: List<Int>,
): List<Pair<Int, SessionInfo>> =
    when {
        loadedSessions.isEmpty() -> emptyList()
        tableFilter.isEmpty() -> loadedSessions.mapIndexed { idx, s -> idx to s }
        else -> tableFilter.mapNotNull { idx -> loadedSessions.getOrNull(idx)?.let { idx to it } }
            .ifEmpty {
                loadedSessions.mapIndexed { idx, s -> idx to s }
            }
    }

fun tableFilterIfAlreadyLoaded(
    selection: Set<Int>,
    catalog: List<SessionInfo>,
    data: DeviceData,
): List<Int>? {
    if (selection.isEmpty()) return null
    val mapped = mapCatalogSelectionToLoadedIndices(selection, catalog, data.sessions).distinct()
    // If any selected entry does not map to its own loaded session, null signals that the loaded
    // data cannot serve the selection as is.
    if (mapped.size != selection.size) return null
    // Selecting all loaded sessions needs no filter.
    if (mapped.size >= data.sessions.size) return null
    return if (mapped.all { data.sessions.getOrNull(it)?.let(data::hasMeasurements) == true }) {
        mapped
    } else {
        null
    }
}

fun reconcileDataTableSessionFilter(
    retained: DataNavigationRetained,
    catalog: List<SessionInfo>,
    loadedSessions: List<SessionInfo>,
) {
    val n = loadedSessions.size
    val selForLoad = retained.selectedSessionIndexesForLoad.toSet()
    if (selForLoad.isNotEmpty() && catalog.isNotEmpty()) {
        val mapped = mapCatalogSelectionToLoadedIndices(selForLoad, catalog, loadedSessions).distinct()
        if (mapped.isNotEmpty()) {
            val validMapped = mapped.filter { it in 0 until n }
            retained.selectedTableSessionIndexes.clear()
            // Selecting all n sessions leaves the filter empty, which means all sessions.
            if (validMapped.size < n) {
                retained.selectedTableSessionIndexes.addAll(validMapped)
            }
            return
        }
    }
    // With no mappable load selection, only indices past the end are pruned.
    retained.selectedTableSessionIndexes.removeAll { it !in 0 until n }
}

fun syncDataSessionPickerSelection(
    retained: DataNavigationRetained,
    catalog: List<SessionInfo>,
    loadedSessions: List<SessionInfo>,
) {
    // Never overwrites a pending load selection.
    if (retained.selectedSessionIndexesForLoad.isNotEmpty() || catalog.isEmpty() || loadedSessions.isEmpty()) {
        return
    }
    // Catalog indices come from the table filter, or from every loaded session when the filter is
    // empty.
    val desired =
        if (retained.selectedTableSessionIndexes.isEmpty()) {
            loadedSessions.mapNotNull { loaded ->
                catalog.indexOfFirst { sessionInfoMatchesCatalog(it, loaded) }.takeIf { it >= 0 }
            }
        } else {
            retained.selectedTableSessionIndexes.mapNotNull { loadedIdx ->
                loadedSessions.getOrNull(loadedIdx)?.let { loaded ->
                    catalog.indexOfFirst { sessionInfoMatchesCatalog(it, loaded) }.takeIf { it >= 0 }
                }
            }
        }
    retained.selectedSessionIndexesForLoad.clear()
    retained.selectedSessionIndexesForLoad.addAll(desired.distinct())
}
