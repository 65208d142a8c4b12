/*
 * Shows a device's report threshold violations as a table. The function narrows the device's
 * visible channels to the selected ones. It takes report rows from the caller or from collectRows
 * and derives one raw hazard threshold per shown channel. Rows, thresholds and raw indexes go to
 * computeViolations on a background dispatcher through produceState. A loading skeleton is drawn
 * until that result arrives; an empty result gives a centred message with a threshold hint, and
 * otherwise a count, a header row and a scrollable lazy list of violation rows follow.
 */
package com.garvimex.ui.report

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.LocalAppLanguage
import com.garvimex.t
import com.garvimex.TrKey
import com.garvimex.device.data.DeviceData
import com.garvimex.device.displayChannelUnit
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.DataRow
import com.garvimex.reports.ReportSettings
import com.garvimex.reports.collectRows
import com.garvimex.reports.reportVisibleChannelPairs
import com.garvimex.reports.toRawHazardThreshold
import com.garvimex.theme.ContentLoadingSkeleton
import com.garvimex.theme.DS
import com.garvimex.theme.Radius
import com.garvimex.ui.PlatformVerticalScrollbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * channelSelected holds one flag per visible channel, by display position, and an empty list means
 * every visible channel is shown.
 */
@Composable
fun ReportViolationsView(
    data: DeviceData,
    isDark: Boolean,
    filters: List<ChannelFilter>,
    channelSelected: List<Boolean> = emptyList(),
    selectedSessionIndexes: Set<Int>? = null,
    timeFilterEnabled: Boolean,
    timeFrom: String,
    timeTo: String,
    precomputedRows: List<DataRow>? = null
) {
    val appLang = LocalAppLanguage.current
    // Raw channel indexes of every visible channel, in display order; positions in channelSelected
    // are translated through this list.
    val visibleRawIndexes = reportVisibleChannelPairs(data.deviceType, null).map { it.first }
    val selIdx = if (channelSelected.isEmpty()) {
        null
    } else {
        // Example: visible raw indexes [0, 2, 5] with flags [true, false, true] give {0, 5}, while
        // all flags true give a set of size 3, which becomes null so no channel restriction is
        // applied; flags past the end of the visible list are dropped by getOrNull.
        channelSelected.indices
            .filter { channelSelected.getOrElse(it) { true } }
            .mapNotNull { visibleRawIndexes.getOrNull(it) }
            .toSet()
            .takeIf { it.size != visibleRawIndexes.size }
    }
    // chs and idxMap stay aligned by position, so entry li of chs is the channel whose raw index
    // is idxMap[li].
    val selectedPairs = reportVisibleChannelPairs(data.deviceType, selIdx)
    val chs = selectedPairs.map { it.second }
    val idxMap = selectedPairs.map { it.first }
    // When precomputedRows is given, the time, filter and session arguments play no part in
    // building rows.
    val rows = precomputedRows ?: collectRows(
        data,
        ReportSettings(
            timeFilterEnabled = timeFilterEnabled,
            timeFrom = timeFrom,
            timeTo = timeTo,
            channelFilters = filters,
            selectedChannelIndexes = selIdx,
            selectedSessionIndexes = selectedSessionIndexes,
            appLanguage = appLang
        )
    )

    val hazThr = chs.mapIndexed { li, _ ->
        val gi = idxMap[li]
        // filters is looked up by raw channel index, not by the displayed position li, so hazThr
        // lines up with chs.
        toRawHazardThreshold(filters.getOrNull(gi), data.deviceType, gi)
    }

    val violations by produceState<List<DataRow>?>(
        initialValue = null,
        rows, hazThr, idxMap
    ) {
        // Clearing the value first shows the skeleton while a recomputation for changed keys runs,
        // instead of the previous result.
        value = null
        value = withContext(Dispatchers.Default) {
            computeViolations(rows, hazThr, idxMap)
        }
    }

    // Copied to a local so the null check can smart-cast the delegated state value.
    val readyViolations = violations
    if (readyViolations == null) {
        ContentLoadingSkeleton(isDark, Modifier.fillMaxSize())
        return
    }

    if (readyViolations.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    t(TrKey.REPORT_NO_VIOLATIONS),
                    color = DS.textMuted(isDark),
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    t(TrKey.REPORT_SET_THRESHOLDS_HINT),
                    color = DS.textMuted(isDark).copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        return
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            t(TrKey.REPORT_VIOLATION_COUNT_FMT, readyViolations.size),
            modifier = Modifier.padding(bottom = 8.dp),
            color = DS.red600,
            style = MaterialTheme.typography.labelMedium
        )

        // Header row
        Row(
            Modifier
                .fillMaxWidth()
                .background(DS.container(isDark), Radius.chipShape)
                .padding(horizontal = 10.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The time column gets weight 2, twice the width of each channel column below.
            Text(
                t(TrKey.DATA_COL_TIME),
                Modifier.weight(2f),
                color = DS.textMuted(isDark),
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.SemiBold
            )
            chs.forEachIndexed { li, ch ->
                Text(
                    "${ch.chName} (${displayChannelUnit(data.deviceType, idxMap.getOrElse(li) { li }, appLang)})",
                    modifier = Modifier.weight(1f),
                    color = DS.textMuted(isDark),
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
            }
        }
        Spacer(Modifier.height(2.dp))

        val listState = rememberLazyListState()
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The end padding keeps the last column clear of the scrollbar overlaid at the right
            // edge.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(end = 12.dp),
                state = listState
            ) {
                itemsIndexed(
                    readyViolations,
                    itemContent = violationItem(readyViolations, isDark, readyViolations, chs, idxMap, hazThr, data)
                )
            }
            PlatformVerticalScrollbar(
                Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                listState
            )
        }
    }
}
