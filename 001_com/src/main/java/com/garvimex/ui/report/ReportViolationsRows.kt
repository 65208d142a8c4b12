package com.garvimex.ui.report

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garvimex.common.fullDateTimeString
import com.garvimex.device.DeviceChannel
import com.garvimex.device.data.DeviceData
import com.garvimex.device.formatChannelValue
import com.garvimex.reports.DataRow
import com.garvimex.reports.HazardThreshold
import com.garvimex.reports.violatesHazard
import com.garvimex.theme.DS
import com.garvimex.theme.Radius

/**
 * Rows that break thresholds. Each row's values are reordered to the displayed
 * columns ([idxMap] is the raw channel index by column position, [hazThr] the threshold by position);
 * a row is included if any of its values is past a threshold.
 */
internal fun computeViolations(
    rows: List<DataRow>,
    hazThr: List<HazardThreshold>,
    idxMap: List<Int>,
): List<DataRow> = rows.mapNotNull { row ->
    val vals = idxMap.map { gi -> row.vals.getOrElse(gi) { Double.NaN } }
    val violated = vals.indices.any { li -> violatesHazard(hazThr.getOrNull(li), vals[li]) }
    if (violated) DataRow(row.sessionNo, row.time, vals) else null
}

/**
 * Violation list row: time and values by column, values past a threshold in red.
 * Rows alternate background. [violations] rows are already in column order (see [computeViolations]).
 */
internal fun violationItem(
    violations: List<DataRow>,
    isDark: Boolean,
    rows: List<DataRow>,
    chs: List<DeviceChannel>,
    idxMap: List<Int>,
    hazThr: List<HazardThreshold>,
    data: DeviceData,
): @Composable LazyItemScope.(Int, DataRow) -> Unit = { index, row ->
    val textColor = if (isDark) Color.White else DS.textPrimaryLight
    val stripe = if (index % 2 == 1) DS.container(isDark).copy(alpha = 0.5f) else Color.Transparent
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(stripe, Radius.chipShape)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            fullDateTimeString(row.time),
            modifier = Modifier.weight(2f),
            color = textColor,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
        )
        chs.indices.forEach { li ->
            val v = row.vals.getOrElse(li) { Double.NaN }
            val violated = violatesHazard(hazThr.getOrNull(li), v)
            Text(
                if (v.isNaN()) "—" else formatChannelValue(v, data.deviceType, idxMap.getOrElse(li) { li }),
                modifier = Modifier.weight(1f),
                color = if (violated) DS.red600 else textColor,
                fontWeight = if (violated) FontWeight.SemiBold else FontWeight.Normal,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
