/*
 * Renders the chart card body from the current ChartState: a hint when no sessions are selected, a
 * message when the split layout has no visible channels, a stack of one-channel charts in split
 * mode, or a single chart otherwise. In split mode, four LaunchedEffects keep the retained
 * per-channel chart states in step with chartState. They cover housekeeping of independent states,
 * copying display settings, applying the session selection with a geometry refresh, and moving
 * each wheel to its channel. The splitSyncWheel flag decides whether the cards share chartState
 * and splitSharedSyncStates or use per-channel independent states. Only the first chart drawn
 * writes its layout coordinates into chartLayoutCoords.
 */
package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.device.data.DeviceData
import com.garvimex.theme.DS
import com.garvimex.theme.Radius
import com.garvimex.ui.PlatformVerticalScrollbar

// Body of the chart card content: the empty-session hint, the split-layout channel cards
// (scrollable or not), and the single-chart layout.
@Composable
internal fun chartsScreenAppCardContent(
    chartState: ChartState,
    chartData: DeviceData?,
    chartRetained: ChartNavigationRetained,
    chartSplitScrollablePref: Boolean,
    isDark: Boolean,
    chartEmptySessionsTitle: String,
    chartEmptySessionsHint: String,
    displayUnitsEpoch: State<Long>,
    chartLayoutCoords: MutableState<LayoutCoordinates?>,
    columnScope: ColumnScope,
) {
    with(columnScope) {
        // An empty session selection wins over the layout mode, so no chart and none of the split
        // effects run until at least one session is picked.
        if (chartState.selectedSessionIndexes.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(
                    Modifier.padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        chartEmptySessionsTitle,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                        color = DS.textPrimary(isDark),
                    )
                    Text(
                        chartEmptySessionsHint,
                        style = MaterialTheme.typography.bodySmall,
                        color = DS.textMuted(isDark),
                    )
                }
            }
        } else if (chartState.layoutMode == ChartState.LayoutMode.SPLIT) {
            // Collects indexes of visible channels in channelSettings order, e.g. visibility
            // [true, false, true] gives [0, 2]; these indexes key the independent states and the
            // per-card composition.
            val visibleChannels = chartState.channelSettings
                .mapIndexedNotNull { idx, s -> if (s.visible) idx else null }
            if (visibleChannels.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        t(TrKey.CHART_NO_VISIBLE_CHANNELS),
                        style = MaterialTheme.typography.bodySmall,
                        color = DS.textMuted(isDark),
                    )
                }
            } else {
                // Copies the selection into a List so the effect below is keyed by content and
                // restarts only when the selected indexes actually differ.
                val selectedSessionsKey = chartState.selectedSessionIndexes.toList()
                // Precondition: chartData must be non-null whenever sessions are selected and
                // split mode has a visible channel, otherwise this throws NullPointerException.
                val cd = chartData!!
                // Restarts when display units change, when sync is toggled, or when the number of
                // independent states grows or shrinks.
                LaunchedEffect(
                    displayUnitsEpoch.value,
                    chartRetained.splitSyncWheel,
                    chartRetained.independentSplitChartStates.size,
                ) {
                    if (chartRetained.splitSyncWheel) {
                        // In sync mode the first independent state, if any, is passed as the one
                        // to keep; with an empty map nothing is called.
                        val st = chartRetained.independentSplitChartStates.values.firstOrNull()
                        st?.let { chartRetained.detachSplitIndependentOrphanChartStates(exceptState = it) }
                    } else {
                        chartRetained.mirrorIndependentSplitFromSharedThenDetachAliases()
                    }
                }
                // Pushes chart display settings from chartState into whichever states the cards
                // currently draw; the sync flag and independent-state count are keys so states
                // created later also get the current settings.
                LaunchedEffect(
                    chartState.smoothCurves,
                    chartState.showCursor,
                    chartState.cursorSnapToPoint,
                    chartState.axisTextSizeSp,
                    chartState.cursorTextSizeSp,
                    chartState.xGridLines,
                    chartState.yGridLines,
                    chartRetained.splitSyncWheel,
                    chartRetained.independentSplitChartStates.size,
                ) {
                    // In sync mode the shared sync states receive the settings, and in independent
                    // mode every per-channel state does; the other group is left as it is.
                    if (chartRetained.splitSyncWheel) {
                        chartRetained.splitSharedSyncStates.forEach { it.applySettingsFrom(chartState) }
                    } else {
                        chartRetained.independentSplitChartStates.values.forEach { it.applySettingsFrom(chartState) }
                    }
                }
                // Refresh axis geometry when the selected sessions change.
                LaunchedEffect(
                    selectedSessionsKey,
                    chartRetained.splitSyncWheel,
                    chartRetained.independentSplitChartStates.size,
                ) {
                    // Without sync each independent state takes the new selection first.
                    applySelectedSessions(chartRetained, selectedSessionsKey)
                    // The geometry refresh runs after applySelectedSessions so it reads the new
                    // selection rather than the previous one.
                    if (chartRetained.splitSyncWheel) {
                        chartRetained.splitSharedSyncStates.forEach {
                            it.refreshEclerkGeometryFromSelectedSessions()
                        }
                    } else {
                        chartRetained.independentSplitChartStates.values
                            .forEach { it.refreshEclerkGeometryFromSelectedSessions() }
                    }
                }
                // Re-aims each chart's wheel at its channel whenever the visible channel list or
                // the sync mode changes, keeping the current phase and window.
                LaunchedEffect(visibleChannels, chartRetained.splitSyncWheel) {
                    // Keeps visibleChannels.last() below from throwing on an empty list.
                    if (visibleChannels.isEmpty()) return@LaunchedEffect
                    if (chartRetained.splitSyncWheel) {
                        chartRetained.splitSharedSyncStates.forEachIndexed { rowIdx, st ->
                            val rowCh = visibleChannels.getOrElse(rowIdx) { visibleChannels.last() }
                            // Cleared before animating so the wheel is treated as not following
                            // the user after the programmatic move.
                            st.wheelFollowedByUser = false
                            st.animateWheelWindowSecAndChannel(
                                channelIndex = rowCh,
                                phaseSec = st.phaseSec,
                                windowSec = st.windowSec.toInt(),
                            )
                        }
                    } else {
                        // Channels that have no independent state yet are skipped; they are
                        // reached when independentChartState creates one during composition and
                        // the changed map size restarts the other effects.
                        visibleChannels.forEach { chIdx ->
                            chartRetained.independentSplitChartStates[chIdx]?.let { st ->
                                st.wheelFollowedByUser = false
                                st.animateWheelWindowSecAndChannel(
                                    channelIndex = chIdx,
                                    phaseSec = st.phaseSec,
                                    windowSec = st.windowSec.toInt(),
                                )
                            }
                        }
                    }
                }
                // Remembered on every pass through this branch so the scroll position survives
                // switching between the scrollable and weighted layouts; it is shared by the
                // Column and the scrollbar.
                val splitScroll = rememberScrollState()
                // The shared cursor is on exactly when wheels are synced, and the same value goes
                // to the host modifier and to each chart.
                val splitSharedCursor = chartRetained.splitSyncWheel
                if (chartSplitScrollablePref) {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .chartSplitSharedCursorHost(
                                chartState = chartState,
                                splitSharedCursor = splitSharedCursor,
                            ),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // End padding of 12dp leaves room for the scrollbar drawn over the right
                        // edge of the Box.
                        Column(
                            Modifier
                                .fillMaxSize()
                                .verticalScroll(splitScroll)
                                .padding(start = 4.dp, top = 4.dp, end = 12.dp, bottom = 4.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // In sync mode every card draws the same chartState and differs only
                            // by its channel; otherwise each channel gets its own state built from
                            // cd and chartState.
                            visibleChannels.forEachIndexed { index, chIdx ->
                                val st = if (chartRetained.splitSyncWheel) {
                                    chartState
                                } else {
                                    chartRetained.independentChartState(chIdx, cd, chartState)
                                }
                                // Keys each card by channel and sync mode so that toggling sync or
                                // changing visibility does not carry remembered chart state from
                                // one channel or mode to another.
                                key(chIdx, chartRetained.splitSyncWheel) {
                                    // A fixed 500dp height makes the content overflow and scroll,
                                    // e.g. 3 channels give 3×500 + 2×6 + 8 = 1520dp of content.
                                    Box(
                                        Modifier
                                            .fillMaxWidth()
                                            .height(500.dp)
                                            .background(DS.surface(isDark), Radius.cardShape)
                                            .border(1.dp, DS.border(isDark), Radius.cardShape)
                                            .padding(4.dp),
                                        contentAlignment = Alignment.TopStart,
                                    ) {
                                        // Only the first card reports layout coordinates, so
                                        // chartLayoutCoords always refers to the top chart instead
                                        // of whichever card laid out last.
                                        EclerkLineChart(
                                            chartState = st,
                                            modifier = Modifier.fillMaxSize(),
                                            visibleChannels = setOf(chIdx),
                                            splitSharedCursor = splitSharedCursor,
                                            onLayoutCoords = if (index == 0) { c -> chartLayoutCoords.value = c } else null,
                                        )
                                    }
                                }
                            }
                        }
                        PlatformVerticalScrollbar(
                            Modifier
                                .align(Alignment.CenterEnd)
                                .fillMaxHeight()
                                .padding(horizontal = 0.dp, vertical = 4.dp),
                            splitScroll,
                        )
                    }
                } else {
                    // Without scrolling, all cards share the available height, and the
                    // shared-cursor host wraps the whole column just as it wraps the scrollable
                    // Box.
                    Column(
                        Modifier
                            .fillMaxSize()
                            .chartSplitSharedCursorHost(
                                chartState = chartState,
                                splitSharedCursor = splitSharedCursor,
                            )
                            .padding(4.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        visibleChannels.forEachIndexed { index, chIdx ->
                            val st = if (chartRetained.splitSyncWheel) {
                                chartState
                            } else {
                                chartRetained.independentChartState(chIdx, cd, chartState)
                            }
                            key(chIdx, chartRetained.splitSyncWheel) {
                                // weight(1f) gives each card an equal share, e.g. 4 cards in a
                                // 1000dp column lose 8dp of padding and 18dp of spacing, leaving
                                // 243.5dp each.
                                Box(
                                    Modifier
                                        .fillMaxWidth()
                                        .weight(1f)
                                        .background(DS.surface(isDark), Radius.cardShape)
                                        .border(1.dp, DS.border(isDark), Radius.cardShape)
                                        .padding(4.dp),
                                    contentAlignment = Alignment.TopStart,
                                ) {
                                    EclerkLineChart(
                                        chartState = st,
                                        modifier = Modifier.fillMaxSize(),
                                        visibleChannels = setOf(chIdx),
                                        splitSharedCursor = splitSharedCursor,
                                        onLayoutCoords = if (index == 0) { c -> chartLayoutCoords.value = c } else null,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // The single-chart layout passes no channel set and always reports its coordinates, as
            // the only chart on screen.
            EclerkLineChart(
                chartState = chartState,
                modifier = Modifier.fillMaxSize().padding(4.dp),
                onLayoutCoords = { c -> chartLayoutCoords.value = c },
            )
        }
    }
}
