/*
 * While unsynced, each independent split chart copies its display settings from the given state.
 */
package com.garvimex

fun copySplitDisplaySettings(chartRetained: ChartNavigationRetained, chartState:ChartState){
    if (!chartRetained.splitSyncWheel) {
        chartRetained.independentSplitChartStates.values.forEach {
            it.copySplitDisplaySettingsFrom(chartState)
        }
    }
}
