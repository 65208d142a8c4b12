/*
 * Gives every independent split chart the same selected session indexes while the split wheel is
 * unsynced.
 */
package com.garvimex

fun applySelectedSessions(
    chartRetained: ChartNavigationRetained,
    selectedSessionsKey: List<Int>
) {
    if (!chartRetained.splitSyncWheel) {
        for (st in chartRetained.independentSplitChartStates.values) {
            // Clearing first leaves exactly the given indexes, dropping earlier selections.
            st.selectedSessionIndexes.clear()
            st.selectedSessionIndexes.addAll(selectedSessionsKey)
        }
    }
}
