/*
 * Saves the given chart state's display preferences each time a list is emitted, ignoring the
 * list's contents.
 */
package com.garvimex

import com.garvimex.common.ChartDisplayPrefs
import kotlinx.coroutines.flow.FlowCollector

class ChartPrefsCollector(
    private val st: ChartState
) : FlowCollector<List<Any?>> {
    override suspend fun emit(value: List<Any?>) {
        ChartDisplayPrefs.persist(st)
    }
}
