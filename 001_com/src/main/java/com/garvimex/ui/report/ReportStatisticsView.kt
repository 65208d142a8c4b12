/*
 * Renders the statistics panel of a report: it works out which channels are visible and their
 * hazard thresholds from the applied filters, computes ReportStatistics off the main thread, then
 * lays out a device summary card and one card per channel. ReportStatisticsView owns the
 * computation and shows a loading skeleton until a result exists. The two private blocks only
 * present values handed down from it. The chanIdxMap list links a position in the visible channel
 * list back to the device's real channel index, and the per-channel block uses it to look up
 * units.
 */
package com.garvimex.ui.report

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey.*
import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.DeviceType
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.device.displayChannelUnit
import com.garvimex.device.formatChannelValue
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.ChannelStats
import com.garvimex.reports.DataRow
import com.garvimex.reports.ReportStatistics
import com.garvimex.reports.reportVisibleChannelPairs
import com.garvimex.reports.toRawHazardThreshold
import com.garvimex.t
import com.garvimex.theme.ContentLoadingSkeleton
import com.garvimex.theme.DS
import com.garvimex.theme.Radius
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ─── Правая панель: статистика ────────────────────────────────────────────────────

/**
 * Правая панель: статистика.
 * appliedSessionIndexes — для отображения в блоке сводки отчёта.
 */
@Composable
fun ReportStatisticsView(
    data: DeviceData,
    // Применённые значения — используются для вычисления и отображения статистики.
    cachedRows: List<DataRow>,
    sessionsInReport: List<SessionInfo>,
    appliedChannelFilters: List<ChannelFilter>,
    appliedChannelSelected: List<Boolean>,
    channelRawIndexes: List<Int>,
    appliedSessionIndexes: Set<Int>?,
    appliedTimeFilterEnabled: Boolean,
    appliedTimeFrom: String,
    appliedTimeTo: String,
    device: Device?,
    appLang: AppLanguage,
    isDark: Boolean,
    modifier: Modifier = Modifier
) {
    // Видимые каналы — только те, что выбраны в фильтре каналов.
    val selectedPairs = reportVisibleChannelPairs(
        data.deviceType,
        selectedRawChannelIndexes(appliedChannelSelected, channelRawIndexes)
    )
    // chs and chanIdxMap stay index-aligned: position li in chs is the channel whose real index is
    // chanIdxMap[li].
    val chs = selectedPairs.map { it.second }
    val chanIdxMap = selectedPairs.map { it.first }  // real channel indexes, by visible-position
    // The recording period comes from the first session in the report, then the first loaded
    // session, and finally defaults to 1. The summary card shows it in seconds.
    val period = (
        sessionsInReport.firstOrNull()?.period
            ?: data.sessions.firstOrNull()?.period
            ?: 1
        )

    // Пороги опасности читаются из appliedChannelFilters.
    val deviceType = data.deviceType
    // Thresholds are indexed by visible position, but each filter is looked up by real channel
    // index. For example, if real channels 0 and 2 are selected, hazThr[1] is built from
    // appliedChannelFilters[2]. getOrNull passes null when the filter list is shorter than that
    // index.
    val hazThr = chs.mapIndexed { li, _ ->
        val gi = chanIdxMap[li]
        toRawHazardThreshold(appliedChannelFilters.getOrNull(gi), deviceType, gi)
    }

    // produceState restarts its producer whenever any listed key changes by equality. The List
    // keys compare by content, so a new list with the same elements does not trigger a recompute.
    val stats by produceState<ReportStatistics?>(
        initialValue = null,
        cachedRows, chs, chanIdxMap, hazThr, period, device, deviceType
    ) {
        // Resetting to null first stops statistics from the previous inputs being shown while the
        // new ones are computed; the skeleton appears instead.
        value = null
        // The heavy pass over all rows runs on Dispatchers.Default so the UI thread is not
        // blocked. If the keys change mid-run, the old producer is cancelled and withContext drops
        // its result instead of assigning it.
        value = withContext(Dispatchers.Default) {
            computeReportStatistics(cachedRows, chs, period, hazThr, device, chanIdxMap, deviceType)
        }
    }
    // Copying the delegated state into a local val lets the null check below smart-cast it for the
    // rest of the function.
    val readyStats = stats
    // Until statistics exist, only the skeleton is drawn and the panel body is skipped.
    if (readyStats == null) { ContentLoadingSkeleton(isDark, modifier); return }

    // The whole panel scrolls vertically, because the number of channel cards depends on how many
    // channels are selected.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Блок сводки отчёта
        device?.let {
            // The summary card is drawn only when a device is known. The channel cards below are
            // drawn either way.
            ReportDeviceSummaryBlock(
                device    = it,
                sessionsInReport = sessionsInReport,
                appliedSessionIndexes           = appliedSessionIndexes,
                appliedTimeFilterEnabled = appliedTimeFilterEnabled,
                appliedTimeFrom          = appliedTimeFrom,
                appliedTimeTo            = appliedTimeTo,
                rowCount  = cachedRows.size,
                periodSec = period,
                isDark    = isDark
            )
        }

        // Заголовок статистики
        Text(
            text  = t(REPORT_CHANNEL_STATS_FMT, cachedRows.size, t(REPORT_POINTS)),
            style = MaterialTheme.typography.labelMedium,
            color = DS.textMuted(isDark),
            modifier = Modifier.padding(bottom = 4.dp)
        )

        // csIdx is the card's position in channelStats, and the child maps it through chanIdxMap
        // to a real channel index for the unit label.
        readyStats.channelStats.forEachIndexed { csIdx, cs ->
            ReportChannelStatsBlock(
                cs              = cs,
                csIdx           = csIdx,
                devType         = deviceType,
                chanIdxMap      = chanIdxMap,
                statsHasHazard = readyStats.hasHazard,
                appLang         = appLang,
                isDark          = isDark
            )
        }
    }
}

// ─── Блок сводки отчета (правая панель сводки) ───────────────────────────────────

@Composable
private fun ReportDeviceSummaryBlock(
    device: Device,
    sessionsInReport: List<SessionInfo>,
    appliedSessionIndexes: Set<Int>?,
    appliedTimeFilterEnabled: Boolean,
    appliedTimeFrom: String,
    appliedTimeTo: String,
    rowCount: Int,
    periodSec: Int,
    isDark: Boolean
) {
    // A card of label/value rows: device identity at the top, then a divider, then the report's
    // scope.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(DS.container(isDark), Radius.cardShape)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Text(
            text  = t(CONFIG_AUDIT_DEVICE_LABEL),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
            color = DS.blue600,
            modifier = Modifier.padding(bottom = 4.dp)
        )
        // Four fixed identity rows, each laid out by the same Row so labels align left and values
        // align right.
        listOf(
            t(REPORT_MODEL)     to device.typeTitle,
            t(REPORT_SERIAL_NO) to device.serialNumber.toString(),
            t(REPORT_NAME_LABEL) to device.name,
            t(REPORT_FIRMWARE)  to device.firmwareVersion
        ).forEach { (lbl, v) ->
            Row(
                modifier              = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment     = Alignment.Top
            ) {
                // Labels are muted; values are drawn in white on dark theme and in the primary
                // light text colour otherwise.
                Text(lbl, style = MaterialTheme.typography.bodySmall, color = DS.textMuted(isDark))
                Text(
                    v,
                    style      = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Medium,
                    color      = if (isDark) Color.White else DS.textPrimaryLight
                )
            }
        }
        // The divider separates device identity from the report-scope rows that follow.
        HorizontalDivider(color = DS.border(isDark), modifier = Modifier.padding(vertical = 4.dp))

        // A null set means no session filter, so the "all loaded" label is shown. Otherwise the
        // indexes are sorted and shown 1-based; for example {3, 0} becomes the column-number label
        // followed by "1, 4".
        val sessionsInReportValue = if (appliedSessionIndexes == null) t(REPORT_ALL_LOADED)
        else "${t(DATA_COL_NO)} ${appliedSessionIndexes.sorted().joinToString(", ") { "${it + 1}" }}"
        Row(
            modifier              = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment     = Alignment.Top
        ) {
            Text(t(REPORT_SESSIONS_IN_REPORT), style = MaterialTheme.typography.bodySmall, color = DS.textMuted(isDark))
            Text(sessionsInReportValue, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Medium, color = if (isDark) Color.White else DS.textPrimaryLight)
        }

        // The time range is shown only when the filter is enabled and both ends are non-blank.
        // Enabled with an empty end still shows the whole-recording label.
        val intervalLabel = if (appliedTimeFilterEnabled
            && appliedTimeFrom.isNotBlank() && appliedTimeTo.isNotBlank()
        ) "$appliedTimeFrom — $appliedTimeTo"
        else t(REPORT_WHOLE_RECORDING_PERIOD)
        Row(
            modifier              = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment     = Alignment.Top
        ) {
            Text(t(REPORT_REPORT_INTERVAL), style = MaterialTheme.typography.bodySmall, color = DS.textMuted(isDark))
            Text(intervalLabel, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Medium, color = if (isDark) Color.White else DS.textPrimaryLight)
        }
        Row(
            modifier              = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment     = Alignment.Top
        ) {
            Text(t(REPORT_POINTS_IN_INTERVAL), style = MaterialTheme.typography.bodySmall, color = DS.textMuted(isDark))
            // rowCount is cachedRows.size, the same number as in the statistics header.
            Text("$rowCount", style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Medium, color = if (isDark) Color.White else DS.textPrimaryLight)
        }
        Row(
            modifier              = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment     = Alignment.Top
        ) {
            Text(t(REPORT_RECORDING_FREQUENCY), style = MaterialTheme.typography.bodySmall, color = DS.textMuted(isDark))
            // The period is printed with the short seconds label.
            Text("$periodSec ${t(DATA_SEC_SHORT)}", style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Medium, color = if (isDark) Color.White else DS.textPrimaryLight)
        }
    }
}

// ─── Блок статистики по каналу ────────────────────────────────────────────────────

@Composable
private fun ReportChannelStatsBlock(
    cs: ChannelStats,
    csIdx: Int,
    devType: DeviceType,
    chanIdxMap: List<Int>,
    statsHasHazard: Boolean,
    appLang: AppLanguage,
    isDark: Boolean
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(DS.container(isDark), Radius.cardShape)
            .padding(10.dp),
        verticalArrangement = Arrangement.Top
    ) {
        // The card title combines the channel name with its display unit.
        val chName  = cs.channel.chName
        // gi — реальный индекс канала в конфигурации устройства, csIdx — позиция в списке выбранных.
        val gi = chanIdxMap.getOrElse(csIdx) { csIdx }

        // gi comes from getOrElse, which falls back to csIdx itself when csIdx is past the end of
        // chanIdxMap. The unit is resolved with gi.
        Text(
            text       = "$chName (${displayChannelUnit(devType, gi, appLang)})",
            style      = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
            color      = DS.blue600
        )
        Spacer(Modifier.height(6.dp))

        // With no valid points, a notice is shown above the rows, and the rows below fall back to
        // dashes.
        if (cs.count == 0) {
            Text(
                text  = t(REPORT_NO_VALID_CHANNEL_DATA),
                style = MaterialTheme.typography.bodySmall,
                color = DS.textMuted(isDark),
                modifier = Modifier.padding(bottom = 6.dp)
            )
        }

        // Both branches build the same six labels in the same order, so every card has the same
        // layout whether or not it has data.
        val rows = when {
            cs.count != 0 -> {
                // Индекс канала в devType.channels по имени и типу
                val chIdx = devType.channels.indexOfFirst {
                    it.chName == cs.channel.chName && it.chType == cs.channel.chType
                }.coerceAtLeast(0)
                // chIdx is found by matching name and type in devType.channels. A miss gives -1,
                // which coerceAtLeast turns into 0, so values are then formatted with channel 0's
                // rules. Value formatting uses chIdx, while the title unit uses gi.
                buildList {
                    add(t(REPORT_POINTS_COUNT) to "${cs.count}")
                    add(t(COMMON_MINIMUM)      to formatChannelValue(cs.min, devType, chIdx))
                    add(t(COMMON_MAXIMUM)    to formatChannelValue(cs.max, devType, chIdx))
                    add(t(COMMON_AVERAGE)       to formatChannelValue(cs.mean, devType, chIdx))
                    add(t(REPORT_STDDEV)    to formatChannelValue(cs.stdDev, devType, chIdx))
                    // MKT выводится в °C, если значение удалось отформатировать
                    add("MKT" to (cs.mkt?.let {
                        // A null MKT shows an em dash. A formatted result of "n/a" is kept as-is,
                        // without the °C suffix.
                        val m = formatChannelValue(it, devType, chIdx)
                        if (m == "n/a") m else "$m \u00b0C"
                    } ?: "\u2014"))
                }
            }
            else -> buildList {
                // The zero-count branch never reads min, max, mean, stdDev or mkt, and shows fixed
                // dashes with a count of "0".
                add(t(REPORT_POINTS_COUNT) to "0")
                add(t(COMMON_MINIMUM)      to "\u2014")
                add(t(COMMON_MAXIMUM)    to "\u2014")
                add(t(COMMON_AVERAGE)       to "\u2014")
                add(t(REPORT_STDDEV)    to "\u2014")
                add("MKT" to "\u2014")
            }
        }
        // Each pair becomes a row with a muted label on the left and an emphasised value on the
        // right.
        rows.forEach { (lbl, v) ->
            Row(
                modifier              = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment     = Alignment.Top
            ) {
                Text(lbl, style = MaterialTheme.typography.bodySmall, color = DS.textMuted(isDark))
                Text(v, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Medium, color = if (isDark) Color.White else DS.textPrimaryLight)
            }
        }

        // блок Нарушений
        if (statsHasHazard && cs.hasViolations) {
            // The violations section appears only when the report as a whole has hazard thresholds
            // and this channel recorded violations. Everything in it is drawn in red.
            HorizontalDivider(
                color     = DS.border(isDark),
                modifier  = Modifier.padding(vertical = 4.dp)
            )
            Row(
                modifier              = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment     = Alignment.Top
            ) {
                Text(t(REPORT_VIOLATIONS_LOW_HIGH), style = MaterialTheme.typography.bodySmall, color = DS.red600)
                // Counts are shown as "low / high", meaning readings below the low threshold and
                // readings above the high threshold.
                Text("${cs.violationsLo} / ${cs.violationsHi}", style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold, color = DS.red600)
            }
            Row(
                modifier              = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment     = Alignment.Top
            ) {
                Text(t(REPORT_TOTAL_VIOLATION_TIME), style = MaterialTheme.typography.bodySmall, color = DS.red600)
                // The total violation time in seconds is turned into text by the channel stats'
                // own formatDuration.
                Text(cs.formatDuration(cs.totalViolationsSec), style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold, color = DS.red600)
            }
            Row(
                modifier              = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment     = Alignment.Top
            ) {
                Text(t(REPORT_PCT_OF_INTERVAL), style = MaterialTheme.typography.bodySmall, color = DS.red600)
                // The percentage is shown with one decimal place and a percent sign, for example
                // 12.345 becomes "12.3%". String.format uses the default locale, so the decimal
                // separator may be a comma.
                Text("%.1f%%".format(cs.violationPercent), style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold, color = DS.red600)
            }
        }
    }
}
