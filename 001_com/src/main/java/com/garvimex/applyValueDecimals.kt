/*
 * Sets each independent split chart's axis fraction digits to the stored value-decimals preference
 * while the wheel is unsynced.
 */
package com.garvimex

import com.garvimex.common.DisplayUnitsPrefs

fun applyValueDecimals(chartRetained: ChartNavigationRetained) {
    val d = DisplayUnitsPrefs.valueDecimals()
    if (!chartRetained.splitSyncWheel) {
        for (chartState in chartRetained.independentSplitChartStates.values) {
            chartState.axisFractionDigits = d
        }
    }
}
