/*
 * Removes independent split chart states whose channel key is not in the visible list.
 */
package com.garvimex

fun retainVisibleSplitChannels(chartRetained: ChartNavigationRetained, visibleChannels: List<Int>){
    // prune only when not synced
    if (!chartRetained.splitSyncWheel) {
        val allowed = visibleChannels.toSet()
        // Removing keys from the key view drops their states from the map, so keys {1,2,3} with
        // visible [2] leave only 2, and an empty list removes all.
        chartRetained.independentSplitChartStates.keys.retainAll { it in allowed }
    }
}
