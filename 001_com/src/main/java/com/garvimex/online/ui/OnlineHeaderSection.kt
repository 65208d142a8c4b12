package com.garvimex.online.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.SettingsToggleChip

/**
 * Stateless chart-mode selector. The caller owns chartMode and splitSyncWheel, so a chip tap or
 * checkbox change has no visible effect until the caller passes the new value back in.
 */
@Composable
fun OnlineHeaderChartSection(
    isDark: Boolean,
    chartMode: OnlineChartMode,
    onChartMode: (OnlineChartMode) -> Unit,
    splitSyncWheel: Boolean,
    onSplitSyncWheel: (Boolean) -> Unit,
    compact: Boolean,
) {
    // The compact layout stacks the heading, the chips and the checkbox vertically. The wide
    // layout puts all of them in a single row.
    if (compact) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                t(TrKey.CHART_LAYOUT_MODE),
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.SemiBold,
                color = DS.textMuted(isDark),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Tapping the chip that is already selected still calls onChartMode with the same
                // mode. Nothing here filters out repeats, so the callback must tolerate them.
                SettingsToggleChip(
                    t(TrKey.ONLINE_CHART_COMBINED),
                    chartMode == OnlineChartMode.COMBINED,
                    { onChartMode(OnlineChartMode.COMBINED) },
                    isDark
                )
                SettingsToggleChip(
                    t(TrKey.ONLINE_CHART_SPLIT),
                    chartMode == OnlineChartMode.SPLIT,
                    { onChartMode(OnlineChartMode.SPLIT) },
                    isDark
                )
            }
            // The sync-wheel checkbox exists only in SPLIT mode. Switching back to COMBINED hides
            // it but leaves splitSyncWheel untouched, because this function only passes the flag
            // through and never resets it.
            if (chartMode == OnlineChartMode.SPLIT) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    DsCheckbox(
                        checked = splitSyncWheel,
                        onCheckedChange = onSplitSyncWheel,
                        modifier = Modifier.size(18.dp),
                        isDark = isDark,
                    )
                    Text(
                        t(TrKey.ONLINE_SYNC_WHEEL),
                        style = MaterialTheme.typography.bodySmall,
                        color = DS.textPrimary(isDark),
                    )
                }
            }
        }
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(t(TrKey.ONLINE_CHART_PREFIX), style = MaterialTheme.typography.bodySmall, color = DS.textMuted(isDark))
            SettingsToggleChip(
                t(TrKey.ONLINE_CHART_COMBINED),
                chartMode == OnlineChartMode.COMBINED,
                { onChartMode(OnlineChartMode.COMBINED) },
                isDark
            )
            SettingsToggleChip(
                t(TrKey.ONLINE_CHART_SPLIT),
                chartMode == OnlineChartMode.SPLIT,
                { onChartMode(OnlineChartMode.SPLIT) },
                isDark
            )
            // Same rule as in the compact layout: the checkbox appears only while SPLIT is
            // selected.
            if (chartMode == OnlineChartMode.SPLIT) {
                Row(
                    Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    DsCheckbox(
                        checked = splitSyncWheel,
                        onCheckedChange = onSplitSyncWheel,
                        modifier = Modifier.size(18.dp),
                        isDark = isDark,
                    )
                    Text(
                        t(TrKey.ONLINE_SYNC_WHEEL),
                        style = MaterialTheme.typography.labelSmall,
                        color = DS.textPrimary(isDark),
                    )
                }
            }
        }
    }
}
