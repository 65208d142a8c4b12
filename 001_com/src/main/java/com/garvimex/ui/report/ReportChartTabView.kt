/*
 * Renders the report's chart tab: a muted message when the interval has no cached rows, a loading
 * skeleton while per-channel series are prepared on a background dispatcher, then a scrolling
 * column with one labelled canvas per visible channel. Preparation turns the selection flags into
 * raw channel indexes, keeps the device type's visible channel pairs, extracts each channel's
 * value column from every row with NA readings turned into NaN, downsamples it and pairs it with a
 * display hazard threshold. Preparation restarts whenever the rows, filters, selection, raw
 * indexes or device type change.
 */
package com.garvimex.ui.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garvimex.t
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.common.ChartDisplayPrefs
import com.garvimex.device.displayChannelUnit
import com.garvimex.device.isChannelNA
import com.garvimex.device.data.DeviceData
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.DataRow
import com.garvimex.reports.downsampleDataRows
import com.garvimex.reports.HazardThreshold
import com.garvimex.reports.reportVisibleChannelPairs
import com.garvimex.reports.toDisplayHazardThreshold
import com.garvimex.theme.DS
import com.garvimex.theme.ContentLoadingSkeleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Вкладка «График» отчёта — по одному графику на канал. */
@Composable
fun ReportChartTabView(
  data: DeviceData,
  cachedRows: List<DataRow>,
  appliedChannelFilters: List<ChannelFilter>,
  appliedChannelSelected: List<Boolean>,
  channelRawIndexes: List<Int>,
  appLang: AppLanguage,
  isDark: Boolean,
  modifier: Modifier = Modifier
) {
  // The value is read and discarded; when colorRevision is Compose state, this read makes a color
  // change recompose the tab so labels and charts pick up new colors.
  ChartDisplayPrefs.colorRevision.value
  if (cachedRows.isEmpty()) {
    Box(
      modifier = modifier.fillMaxSize(),
      contentAlignment = Alignment.Center
    ) {
      Text(
        text = t(TrKey.REPORT_NO_DATA_IN_INTERVAL),
        style = MaterialTheme.typography.bodyMedium,
        color = DS.textMuted(isDark)
      )
    }
    // Returning here means produceState is never entered, so no background preparation runs for an
    // empty interval.
    return
  }
  val chartChannels by produceState<List<ReportChartChannelPrepared>?>(
    null,
    cachedRows,
    appliedChannelFilters,
    appliedChannelSelected,
    channelRawIndexes,
    data.deviceType
  ) {
    // Clearing to null first brings the skeleton back on every key change, instead of keeping the
    // previous selection's charts on screen until the new ones are ready.
    value = null
    value = withContext(Dispatchers.Default) {
      val selectedRawIdx = selectedRawChannelIndexes(appliedChannelSelected, channelRawIndexes)
      // Each visible pair holds the raw channel index first and the channel second; that index
      // selects both the value column in each row and the filter for the channel.
      val visible = reportVisibleChannelPairs(data.deviceType, selectedRawIdx)
      val channels = visible.map { it.second }
      val indexes = visible.map { it.first }
      val thresholds = channels.mapIndexed { i, _ ->
        val chIdx = indexes[i]
        // getOrNull gives a null filter, not an exception, when the filter list is shorter than
        // the raw index.
        toDisplayHazardThreshold(appliedChannelFilters.getOrNull(chIdx))
      }
      val deviceType = data.deviceType
      channels.mapIndexed { listIdx, ch ->
        val chIdx = indexes[listIdx]
        val rows = cachedRows.map { row ->
          fun sanitize(v: Double): Double = if (isChannelNA(v, deviceType)) Double.NaN else v
          // Each row is reduced to a single value; for example, with chIdx 3 a row holding two
          // values yields [NaN], as does a reading the device type reports as NA.
          DataRow(row.sessionNo, row.time, listOf(sanitize(row.vals.getOrElse(chIdx) { Double.NaN })))
        }.downsampleDataRows()
        ReportChartChannelPrepared(
          channel = ch,
          rawIndex = chIdx,
          rows = rows,
          threshold = thresholds.getOrElse(listIdx) { HazardThreshold() }
        )
      }
    }
  }
  val channels = chartChannels
  if (channels == null) {
    ContentLoadingSkeleton(isDark, modifier)
    return
  }
  val deviceType = data.deviceType
  Column(
    modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()),
    verticalArrangement = Arrangement.spacedBy(12.dp),
    horizontalAlignment = Alignment.Start
  ) {
    channels.forEach { prepared ->
      val chartColor = reportChartChannelColor(prepared.channel, prepared.rawIndex)
      Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        Text(
          text = "${prepared.channel.chName} (${displayChannelUnit(deviceType, prepared.rawIndex, appLang)})",
          style = MaterialTheme.typography.labelSmall,
          fontWeight = FontWeight.SemiBold,
          color = chartColor,
          modifier = Modifier.padding(bottom = 4.dp)
        )
        // Every list passed here has one element, so position 0 lines up with the single value
        // column built for this channel's rows.
        ReportChartCanvas(
          report = prepared.rows,
          channels = listOf(prepared.channel),
          thresholds = listOf(prepared.threshold),
          deviceType = deviceType,
          channelIndexes = listOf(prepared.rawIndex),
          chartColor = chartColor,
          isDark = isDark,
          compact = false,
          modifier = Modifier.fillMaxWidth().height(200.dp)
        )
      }
    }
  }
}
