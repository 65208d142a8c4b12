package com.garvimex.ui.report

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.common.fullDateTimeString
import com.garvimex.device.data.DeviceData
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.Radius
import com.garvimex.ui.PlatformVerticalScrollbar

/**
 * The Sessions tab: every loaded session with its number, start, end, measure count and period.
 * With [markReportSessions], sessions outside [appliedSessionIndexes] are dimmed; null means all.
 */
@Composable
internal fun ReportSessionsTable(
    data: DeviceData,
    isDark: Boolean,
    markReportSessions: Boolean,
    appliedSessionIndexes: Set<Int>?,
    modifier: Modifier = Modifier,
) {
    val textColor = if (isDark) Color.White else DS.textPrimaryLight
    Column(modifier = modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(DS.container(isDark), Radius.chipShape)
                .padding(horizontal = 10.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SessionsHeaderCell(t(TrKey.DATA_COL_NO), 0.5f, isDark)
            SessionsHeaderCell(t(TrKey.DATA_META_START), 2f, isDark)
            SessionsHeaderCell(t(TrKey.DATA_META_END), 2f, isDark)
            SessionsHeaderCell(t(TrKey.REPORT_STAT_MEASURES), 1f, isDark)
            SessionsHeaderCell(t(TrKey.REPORT_MEASUREMENT_PERIOD), 1f, isDark)
        }
        Spacer(Modifier.height(2.dp))
        val listState = rememberLazyListState()
        val secShort = t(TrKey.DATA_SEC_SHORT)
        Box(modifier = Modifier.fillMaxSize()) {
            LazyColumn(modifier = Modifier.fillMaxSize().padding(end = 12.dp), state = listState) {
                itemsIndexed(data.sessions) { idx, s ->
                    val inReport = appliedSessionIndexes == null || idx in appliedSessionIndexes
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .alpha(if (markReportSessions && !inReport) 0.45f else 1f)
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The session's own number, as the data table and the exports show it.
                        SessionsCell("${data.catalogSessionNumber(s)}", 0.5f, textColor, bold = markReportSessions && inReport)
                        SessionsCell(fullDateTimeString(s.startDateTime), 2f, textColor)
                        SessionsCell(fullDateTimeString(s.endDateTime), 2f, textColor)
                        SessionsCell("${s.measuresCount}", 1f, textColor)
                        SessionsCell("${s.period} $secShort", 1f, textColor)
                    }
                }
            }
            PlatformVerticalScrollbar(Modifier.align(Alignment.CenterEnd).fillMaxHeight(), listState)
        }
    }
}

@Composable
private fun RowScope.SessionsHeaderCell(label: String, weight: Float, isDark: Boolean) {
    Text(
        label,
        modifier = Modifier.weight(weight),
        color = DS.textMuted(isDark),
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun RowScope.SessionsCell(text: String, weight: Float, color: Color, bold: Boolean = false) {
    Text(
        text,
        modifier = Modifier.weight(weight),
        color = color,
        style = MaterialTheme.typography.bodySmall,
        fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
