package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garvimex.theme.ChartChannelColors
import com.garvimex.theme.DS
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.DsSwitch
import com.garvimex.theme.Radius
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_chevron_down
import org.jetbrains.compose.resources.painterResource

/**
 * Chart settings panel in the right column of the charts screen: channel values in the visible window
 * (min / avg / max), color, visibility and thresholds of channels, cursor, smoothing, font sizes and
 * grid. All changes go straight into [chartState] and its channel settings.
 */
@Composable
fun ChartSettingsPanel(
    chartState: ChartState,
    modifier: Modifier = Modifier,
    isDark: Boolean,
    onClose: () -> Unit,
    chevronRotation: Float,
) {
    // The panel scrolls, so its content still fits when the rail is shorter than it is.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 6.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            IconButton(
                onClick = onClose,
                modifier = Modifier.size(32.dp),
            ) {
                Icon(
                    painter = painterResource(Res.drawable.ic_chevron_down),
                    contentDescription = t(TrKey.CHART_SETTINGS_COLLAPSE),
                    modifier = Modifier.size(18.dp).rotate(chevronRotation),
                    tint = DS.textMuted(isDark),
                )
            }
        }
        Text(
            text = t(TrKey.CHART_SEL_TITLE),
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
            color = DS.textPrimary(isDark),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = t(TrKey.CHART_SEL_SINCE),
            style = MaterialTheme.typography.labelSmall,
            color = DS.textMuted(isDark),
        )
        ChartVisibleRangeStats(chartState, isDark)

        HorizontalDivider(color = DS.border(isDark))
        chartState.channelSettings.forEachIndexed { idx, s ->
            ChartChannelSettingsBlock(chartState, idx, s, isDark)
        }

        HorizontalDivider(color = DS.border(isDark))
        ChartPanelSectionTitle(t(TrKey.CHART_CURSOR), isDark)
        ChartPanelCheckRow(t(TrKey.CHART_CURSOR), chartState.showCursor, isDark) {
            chartState.showCursor = it
            if (!it) chartState.cursorFrac = null
        }
        ChartPanelCheckRow(t(TrKey.CHART_CURSOR_SNAP), chartState.cursorSnapToPoint, isDark, enabled = chartState.showCursor) {
            chartState.cursorSnapToPoint = it
        }
        ChartPanelCheckRow(t(TrKey.CHART_SMOOTHING), chartState.smoothCurves, isDark) {
            chartState.smoothCurves = it
        }

        HorizontalDivider(color = DS.border(isDark))
        ChartPanelSectionTitle(t(TrKey.CHART_READABILITY), isDark)
        ChartPanelStepper(
            label = t(TrKey.CHART_AXIS_FONT_SIZE),
            value = chartState.axisTextSizeSp.toInt(),
            range = 8..16,
            isDark = isDark,
        ) { chartState.axisTextSizeSp = it.toFloat() }
        ChartPanelStepper(
            label = t(TrKey.CHART_CURSOR_TOOLTIP_SIZE),
            value = chartState.cursorTextSizeSp.toInt(),
            range = 8..16,
            isDark = isDark,
        ) { chartState.cursorTextSizeSp = it.toFloat() }

        HorizontalDivider(color = DS.border(isDark))
        ChartPanelSectionTitle(t(TrKey.CHART_GRID_TITLE), isDark)
        ChartPanelStepper(
            label = t(TrKey.CHART_GRID_LINES_X),
            value = chartState.xGridLines,
            range = 2..12,
            isDark = isDark,
        ) { chartState.xGridLines = it }
        ChartPanelStepper(
            label = t(TrKey.CHART_GRID_LINES_Y),
            value = chartState.yGridLines,
            range = 2..12,
            isDark = isDark,
        ) { chartState.yGridLines = it }
    }
}

/** Min / avg / max of each visible channel in the visible window, in display units. */
@Composable
private fun ChartVisibleRangeStats(chartState: ChartState, isDark: Boolean) {
    val appLang = LocalAppLanguage.current
    val startIdx = chartState.viewStartIdx()
    val endIdx = chartState.viewEndIdx()
    chartState.channelSettings.forEachIndexed { idx, s ->
        if (!s.visible) return@forEachIndexed
        val values = chartState.channels.getOrNull(idx) ?: return@forEachIndexed
        val transform = chartState.plotYTransform(idx)
        var mn = Double.POSITIVE_INFINITY
        var mx = Double.NEGATIVE_INFINITY
        var sum = 0.0
        var n = 0
        for (i in startIdx..endIdx.coerceAtMost(values.lastIndex)) {
            val v = values[i]
            if (v.isNaN()) continue
            val d = transform.toDisplay(v)
            mn = minOf(mn, d)
            mx = maxOf(mx, d)
            sum += d
            n++
        }
        val unit = chartState.chartDisplayUnit(idx, appLang)
        val text = if (n == 0) {
            "n/a"
        } else {
            // The values are already in display units, so they are printed with display
            // precision rather than through the channel's raw formatter.
            listOf(mn, sum / n, mx).joinToString(" / ") {
                com.garvimex.device.formatByDisplayPrecision(it, chartState.axisFractionDigits)
            } + " $unit"
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(s.color),
            )
            Spacer(Modifier.width(6.dp))
            Column {
                Text(
                    text = s.plotChannelName,
                    color = DS.textPrimary(isDark),
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = text,
                    color = DS.textMuted(isDark),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/** Channel: color marker (color picker), name, visibility switch and thresholds. */
@Composable
private fun ChartChannelSettingsBlock(
    chartState: ChartState,
    idx: Int,
    s: ChannelChartSettings,
    isDark: Boolean,
) {
    var colorPickerOpen by remember(s) { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(16.dp)
                    .clip(CircleShape)
                    .background(s.color)
                    .border(1.dp, DS.border(isDark), CircleShape)
                    .clickable { colorPickerOpen = !colorPickerOpen },
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = "${s.name} (${chartState.chartDisplayUnit(idx)})",
                modifier = Modifier.weight(1f),
                color = if (s.visible) DS.textPrimary(isDark) else DS.textMuted(isDark),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            DsSwitch(
                checked = s.visible,
                onCheckedChange = { s.visible = it },
                modifier = Modifier.padding(start = 4.dp),
                isDark = isDark,
            )
        }
        if (colorPickerOpen) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                ChartChannelColors.pickerPalette.forEach { c ->
                    Box(
                        Modifier
                            .size(18.dp)
                            .clip(Radius.microShape)
                            .background(c)
                            .border(
                                if (c == s.color) 2.dp else 1.dp,
                                if (c == s.color) DS.textPrimary(isDark) else DS.border(isDark),
                                Radius.microShape,
                            )
                            .clickable {
                                ChartChannelColors.setColor(s, c)
                                colorPickerOpen = false
                            },
                    )
                }
            }
        }
        ChartPanelCheckRow(t(TrKey.ONLINE_EXPORT_LABEL_THRESHOLDS), s.thresholdsOn, isDark) { s.thresholdsOn = it }
        if (s.thresholdsOn) {
            DsCompactOutlinedField(
                value = s.threshMinText,
                onValueChange = { s.threshMinText = it },
                isDark = isDark,
                label = t(TrKey.CHART_THRESH_LABEL_LOW),
                isError = s.threshMinText.isNotBlank() && s.threshMin == null,
            )
            DsCompactOutlinedField(
                value = s.threshMaxText,
                onValueChange = { s.threshMaxText = it },
                isDark = isDark,
                label = t(TrKey.CHART_THRESH_LABEL_HIGH),
                isError = s.threshMaxText.isNotBlank() && s.threshMax == null,
            )
            ChartPanelCheckRow(t(TrKey.CHART_THRESH_FIT_Y_SCALE), s.thresholdsFitYScale, isDark) {
                s.thresholdsFitYScale = it
            }
        }
    }
}

@Composable
private fun ChartPanelSectionTitle(text: String, isDark: Boolean) {
    Text(
        text = text,
        color = DS.textMuted(isDark),
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
private fun ChartPanelCheckRow(
    text: String,
    checked: Boolean,
    isDark: Boolean,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DsCheckbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.size(18.dp),
            enabled = enabled,
            isDark = isDark,
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = text,
            color = if (enabled) DS.textPrimary(isDark) else DS.textMuted(isDark),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** Label and "−" / "+" buttons for an integer value within [range]. */
@Composable
private fun ChartPanelStepper(
    label: String,
    value: Int,
    range: IntRange,
    isDark: Boolean,
    onChange: (Int) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            text = label,
            color = DS.textPrimary(isDark),
            style = MaterialTheme.typography.labelSmall,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            ChartPanelStepButton("−", value > range.first, isDark) { onChange((value - 1).coerceIn(range)) }
            Text(
                text = value.toString(),
                modifier = Modifier.width(32.dp),
                color = DS.textPrimary(isDark),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            )
            ChartPanelStepButton("+", value < range.last, isDark) { onChange((value + 1).coerceIn(range)) }
        }
    }
}

@Composable
private fun ChartPanelStepButton(text: String, enabled: Boolean, isDark: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(24.dp)
            .clip(Radius.controlShape)
            .background(DS.container(isDark), Radius.controlShape)
            .border(1.dp, DS.border(isDark), Radius.controlShape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (enabled) DS.textPrimary(isDark) else DS.textMuted(isDark),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
