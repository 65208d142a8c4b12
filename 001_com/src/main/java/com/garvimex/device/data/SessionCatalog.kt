/*
 * Links device catalog sessions to sessions already loaded, treating two sessions as the same when
 * their start time and period are equal. Every lookup is a linear scan, and the first match wins
 * when duplicates exist.
 */
package com.garvimex.device.data

/** Sessions match when their start time and period are equal. */
fun sessionInfoMatchesCatalog(a: SessionInfo, b: SessionInfo): Boolean =
    a.startDateTime == b.startDateTime && a.period == b.period

fun catalogIndexOf(session: SessionInfo, catalog: List<SessionInfo>): Int =
    catalog.indexOfFirst { sessionInfoMatchesCatalog(it, session) }

fun catalogSessionNumber(session: SessionInfo, catalog: List<SessionInfo>): Int {
    val idx = catalogIndexOf(session, catalog)
    // Numbers are 1-based. A session absent from the catalog also falls back to 1, the same number
    // as the first entry.
    return if (idx >= 0) idx + 1 else 1
}

/** Maps selected catalog indices to indices of the matching loaded sessions. */
fun mapCatalogSelectionToLoadedIndices(
    catalogSelection: Set<Int>,
    catalog: List<SessionInfo>,
    loaded: List<SessionInfo>,
): List<Int> =
    catalogSelection.mapNotNull { catIdx ->
        val cat = catalog.getOrNull(catIdx) ?: return@mapNotNull null
        // Out-of-range catalog indices and entries with no loaded match are dropped, so the result
        // may be shorter than the selection.
        loaded.indexOfFirst { sessionInfoMatchesCatalog(it, cat) }.takeIf { it >= 0 }
    }

fun isCatalogSessionLoaded(catalogSession: SessionInfo, data: DeviceData?): Boolean {
    if (data == null) return false
    val loaded = data.sessions.find { sessionInfoMatchesCatalog(it, catalogSession) } ?: return false
    // A matching session only counts as loaded when the data also holds measurements for it.
    return data.hasMeasurements(loaded)
}
