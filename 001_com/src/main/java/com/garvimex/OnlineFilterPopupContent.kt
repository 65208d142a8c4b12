package com.garvimex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.reports.ChannelFilter
import com.garvimex.theme.DS
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.DsTextFieldVariant
import com.garvimex.theme.HoverInfoIcon
import com.garvimex.theme.Radius

/**
 * Contents of the online screen filter popup: chart switches (in the compact panel),
 * split chart scrolling, hiding tiles, table and charts, derived channels
 * (absolute humidity, dew point) and channel thresholds. All values belong to the caller;
 * thresholds are edited right in [channelFilters] (one filter per channel of [channels]).
 */
@Composable
fun OnlineFilterPopupContent(
    isDark: Boolean,
    headerChartSection: (@Composable () -> Unit)?,
    isSplitMode: Boolean,
    splitScrollable: Boolean,
    onSplitScrollableChange: (Boolean) -> Unit,
    hasDerived: Boolean,
    dewPointInfo: String,
    showAh: Boolean,
    onShowAhChange: (Boolean) -> Unit,
    showDewPoint: Boolean,
    onShowDewPointChange: (Boolean) -> Unit,
    hideLiveTiles: Boolean,
    onHideLiveTilesChange: (Boolean) -> Unit,
    hideTable: Boolean,
    onHideTableChange: (Boolean) -> Unit,
    hideCharts: Boolean,
    onHideChartsChange: (Boolean) -> Unit,
    /** (channel name, unit) pairs in the device's UI channel order. */
    channels: List<Pair<String, String>>,
    channelFilters: MutableList<ChannelFilter>,
) {
    Surface(
        shape = Radius.cardShape,
        color = DS.surface(isDark),
        border = BorderStroke(1.dp, DS.border(isDark)),
        shadowElevation = 8.dp,
    ) {
        Column(
            modifier = Modifier
                .heightIn(max = 560.dp)
                .verticalScroll(rememberScrollState())
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (headerChartSection != null) {
                headerChartSection()
                OnlinePopupDivider(isDark)
            }
            OnlinePopupTitle(t(TrKey.CHART_DISPLAY_OPTIONS), isDark)
            // The scroll option only matters for split charts.
            if (isSplitMode) {
                OnlinePopupCheckRow(t(TrKey.CHART_SPLIT_SCROLL), splitScrollable, onSplitScrollableChange, isDark) {
                    HoverInfoIcon(text = t(TrKey.CHART_SPLIT_SCROLL_TOOLTIP), isDark = isDark)
                }
            }
            OnlinePopupCheckRow(t(TrKey.ONLINE_HIDE_LIVE_TILES), hideLiveTiles, onHideLiveTilesChange, isDark)
            OnlinePopupCheckRow(t(TrKey.ONLINE_HIDE_TABLE), hideTable, onHideTableChange, isDark)
            OnlinePopupCheckRow(t(TrKey.ONLINE_HIDE_CHARTS), hideCharts, onHideChartsChange, isDark)
            // Derived channels exist only when temperature and humidity channels are present.
            if (hasDerived) {
                OnlinePopupDivider(isDark)
                OnlinePopupCheckRow(t(TrKey.ONLINE_SHOW_DERIVED_AH), showAh, onShowAhChange, isDark)
                OnlinePopupCheckRow(t(TrKey.ONLINE_SHOW_DERIVED_TD), showDewPoint, onShowDewPointChange, isDark) {
                    HoverInfoIcon(text = dewPointInfo, isDark = isDark)
                }
            }
            if (channels.isNotEmpty()) {
                OnlinePopupDivider(isDark)
                OnlinePopupTitle(t(TrKey.HAZARD_THRESHOLDS_TITLE), isDark)
                channels.forEachIndexed { idx, (chName, unit) ->
                    // Channels without a filter entry are skipped.
                    val filter = channelFilters.getOrNull(idx) ?: return@forEachIndexed
                    OnlinePopupCheckRow(
                        if (unit.isEmpty()) chName else "$chName, $unit",
                        filter.enabled,
                        { channelFilters[idx] = filter.copy(enabled = it) },
                        isDark,
                    )
                    // The bounds are kept when the threshold is switched off, and come back with it.
                    if (filter.enabled) {
                        Row(
                            modifier = Modifier.padding(start = 26.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            OnlineThresholdField(
                                label = t(TrKey.COMMON_MINIMUM),
                                value = filter.minStr,
                                onValueChange = { channelFilters[idx] = filter.copy(minStr = it) },
                                isDark = isDark,
                                modifier = Modifier.weight(1f),
                            )
                            OnlineThresholdField(
                                label = t(TrKey.COMMON_MAXIMUM),
                                value = filter.maxStr,
                                onValueChange = { channelFilters[idx] = filter.copy(maxStr = it) },
                                isDark = isDark,
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun OnlinePopupTitle(text: String, isDark: Boolean) {
    Text(
        text,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
        color = DS.textMuted(isDark),
    )
}

@Composable
private fun OnlinePopupDivider(isDark: Boolean) {
    HorizontalDivider(color = DS.border(isDark).copy(alpha = 0.6f))
}

@Composable
private fun OnlinePopupCheckRow(
    text: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    isDark: Boolean,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DsCheckbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.size(18.dp),
            isDark = isDark,
        )
        Spacer(Modifier.width(8.dp))
        Text(text, style = MaterialTheme.typography.bodySmall, color = DS.textPrimary(isDark))
        if (trailing != null) {
            Spacer(Modifier.width(4.dp))
            trailing()
        }
    }
}

@Composable
private fun OnlineThresholdField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    isDark: Boolean,
    modifier: Modifier,
) {
    Column(modifier) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = DS.textMuted(isDark))
        DsCompactOutlinedField(
            value = value,
            onValueChange = onValueChange,
            isDark = isDark,
            modifier = Modifier.fillMaxWidth(),
            variant = DsTextFieldVariant.Threshold,
        )
    }
}
