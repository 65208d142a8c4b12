/*
 * Keeps chart state and session-picker UI flags that outlive a single screen, mostly as Compose
 * snapshot state so reads recompose. One shared ChartState is reused while the device type and
 * channel count stay the same. A change of shape, or resetForNewDevice, drops it together with the
 * per-channel independent split states. Each independent state is keyed by channel index, seeded
 * from a template state, and gets the template's split display settings copied again on every
 * request. A pending select-all flag is consumed by the next obtainChartState call that sees
 * sessions.
 */
package com.garvimex

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo

/**
 * Долгоживущее состояние навигации и фильтра сеансов графика.
 */
@Stable
class ChartNavigationRetained {
    /**
     * A plain field rather than snapshot state, so replacing it does not by itself trigger
     * recomposition.
     */
    private var storedChartState: ChartState? = null

    val independentSplitChartStates = mutableStateMapOf<Int, ChartState>()

    var splitSyncWheel by mutableStateOf(true)

    var chartsFilterOpen by mutableStateOf(false)

    var chartsSettingsPanelOpen by mutableStateOf(true)

    var chartsFilterMenuY by mutableIntStateOf(0)

    var showSessionPicker by mutableStateOf(false)

    val selectedSessionIndexesForLoad = mutableStateListOf<Int>()

    /**
     * One-shot request. It is cleared only once a state is obtained for data with at least one
     * session, so with empty sessions it stays pending. resetForNewDevice also clears it.
     */
    var selectAllSessionsOnNextState by mutableStateOf(false)

    /** Переиспользует сохранённое состояние графика, если совпадают тип устройства и число каналов. */
    fun obtainChartState(
        chartData: DeviceData,
        channelOverride: List<ChannelChartSettings>
    ): ChartState {
        val existing = storedChartState
        // For example, a stored state of the same device type with 4 channels is reused for an
        // override of 4 entries, but a 3-entry override builds a new state. On reuse the override
        // list itself is not applied.
        val sameShape = existing != null &&
            existing.data.deviceType == chartData.deviceType &&
            existing.channelSettings.size == channelOverride.size
        return if (sameShape) {
            existing!!.bindDeviceData(chartData)
            if (selectAllSessionsOnNextState && chartData.sessions.isNotEmpty()) {
                existing.selectAllSessions()
                selectAllSessionsOnNextState = false
            }
            existing
        } else {
            // Split states built against the previous shape are discarded so none outlives the
            // shared state it was seeded from.
            independentSplitChartStates.clear()
            ChartState(chartData, channelOverride).also { cs ->
                if (selectAllSessionsOnNextState && chartData.sessions.isNotEmpty()) {
                    cs.selectAllSessions()
                    selectAllSessionsOnNextState = false
                }
                storedChartState = cs
            }
        }
    }

    /**
     * Отдельное состояние графика для канала, создаваемое по шаблону.
     */
    fun independentChartState(
        channelIndex: Int,
        chartData: DeviceData,
        template: ChartState
    ): ChartState {
        // An existing entry is reused as is. A new one starts from the template's session
        // selection, which replaces its own.
        val cs = independentSplitChartStates.get(channelIndex)
            ?: ChartState(chartData, template.channelSettings).also { created ->
                created.selectedSessionIndexes.clear()
                created.selectedSessionIndexes.addAll(template.selectedSessionIndexes)
                created.copySplitDisplaySettingsFrom(template)
                independentSplitChartStates.put(channelIndex, created)
            }
        cs.bindDeviceData(chartData)
        cs.copySplitDisplaySettingsFrom(template)
        return cs
    }

    /** The states the split cards draw while the wheel is synced: the shared chart state. */
    val splitSharedSyncStates: List<ChartState> get() = listOfNotNull(storedChartState)

    /** Drops every independent split state except [exceptState]. */
    fun detachSplitIndependentOrphanChartStates(exceptState: ChartState) {
        // Comparison is by identity, so an equal but distinct state is still removed.
        independentSplitChartStates.entries.removeAll { it.value !== exceptState }
    }

    /**
     * Brings the independent split states to the shared state's display settings, and drops
     * entries that are the shared state itself.
     */
    fun mirrorIndependentSplitFromSharedThenDetachAliases() {
        val shared = storedChartState ?: return
        // Removing aliases first keeps the shared state from applying its settings onto itself in
        // the next step.
        independentSplitChartStates.entries.removeAll { it.value === shared }
        independentSplitChartStates.values.forEach { it.applySettingsFrom(shared) }
    }

    fun clearIndependentSplitStates() {
        independentSplitChartStates.clear()
    }

    fun autoZoomSplitCharts(template: ChartState) {
        template.autoZoom()
        for (cs in independentSplitChartStates.values) {
            cs.autoZoom()
        }
    }

    fun syncSelectedSessionIndexesForLoad(catalogIndices: Collection<Int>) {
        selectedSessionIndexesForLoad.clear()
        if (catalogIndices.isNotEmpty()) {
            // Stored in ascending order, and duplicates are kept. For example, [5, 2, 5] becomes
            // [2, 5, 5].
            selectedSessionIndexesForLoad.addAll(catalogIndices.sorted())
        }
    }

    fun resetForNewDevice() {
        storedChartState = null
        independentSplitChartStates.clear()
        selectedSessionIndexesForLoad.clear()
        chartsFilterOpen = false
        chartsSettingsPanelOpen = true
        showSessionPicker = false
        selectAllSessionsOnNextState = false
    }

    /** Набор сеансов для обновления графика; null, если ни на графике, ни в выборе сеансов ничего не выбрано. */
    fun resolveChartRefreshCatalogSelection(
        chartState: ChartState?,
        catalogSessions: List<SessionInfo>
    ): Set<Int>? {
        // The chart's selection wins over the picker. If the chart maps to {3} and the picker
        // holds [1, 2], the result is {3}. With no chart selection it is {1, 2}, and null when
        // both are empty. A null chartState counts as an empty selection.
        val fromUi = chartState
            ?.catalogIndicesFromChartSelection(catalogSessions)
            .orEmpty()
        if (fromUi.isNotEmpty()) return fromUi
        val fromPicker = selectedSessionIndexesForLoad.toSet()
        if (fromPicker.isNotEmpty()) return fromPicker
        return null
    }
}
