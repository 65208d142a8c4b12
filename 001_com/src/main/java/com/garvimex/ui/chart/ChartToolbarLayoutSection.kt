/*
 * Renders a control that switches a shared ChartState between combined and split chart layouts,
 * with a sync-wheel checkbox that shows only in split mode. The compact flag picks between two
 * arrangements: compact stacks a heading, the chip pair and the checkbox vertically, while the
 * other puts everything in one row. The chips write layoutMode straight into chartState. The
 * checkbox only shows the caller's splitSyncWheel and reports changes through onSplitSyncWheel, so
 * the caller owns that flag.
 */
package com.garvimex.ui.chart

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

import com.garvimex.ChartState
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.SettingsToggleChip

/**
 * isDark chooses the DS text colours and is passed on to every chip and checkbox, and compact
 * chooses between the stacked and single-row forms.
 */
@Composable
fun ChartToolbarLayoutSection(
    isDark: Boolean,
    chartState: ChartState,
    splitSyncWheel: Boolean,
    onSplitSyncWheel: (Boolean) -> Unit,
    compact: Boolean
) {
    // The stacked form puts 10dp between rows and uses a semibold heading taken from
    // CHART_LAYOUT_MODE.
    if (compact) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                t(TrKey.CHART_LAYOUT_MODE),
                style = MaterialTheme.typography.labelSmall,
                color = DS.textMuted(isDark),
                fontWeight = FontWeight.SemiBold
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each chip is selected when layoutMode equals its mode, a check made on every
                // composition, and tapping it assigns that mode.
                SettingsToggleChip(
                    t(TrKey.ONLINE_CHART_COMBINED),
                    chartState.layoutMode == ChartState.LayoutMode.COMBINED,
                    { chartState.layoutMode = ChartState.LayoutMode.COMBINED },
                    isDark
                )
                SettingsToggleChip(
                    t(TrKey.ONLINE_CHART_SPLIT),
                    chartState.layoutMode == ChartState.LayoutMode.SPLIT,
                    { chartState.layoutMode = ChartState.LayoutMode.SPLIT },
                    isDark
                )
            }
            // Leaving split mode only hides the checkbox and does not change splitSyncWheel, so
            // the setting comes back as it was when split is chosen again.
            if (chartState.layoutMode == ChartState.LayoutMode.SPLIT) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The box is controlled by the caller: it keeps showing splitSyncWheel until
                    // the caller changes that value in response to onSplitSyncWheel.
                    DsCheckbox(splitSyncWheel, onSplitSyncWheel, Modifier.size(18.dp), isDark = isDark)
                    Text(t(TrKey.ONLINE_SYNC_WHEEL), style = MaterialTheme.typography.bodySmall, color = DS.textPrimary(isDark))
                }
            }
        }
    } else {
        // The single-row form uses 6dp spacing and a plain CHART_VIEW_LABEL heading in place of
        // the semibold one.
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(t(TrKey.CHART_VIEW_LABEL), style = MaterialTheme.typography.labelSmall, color = DS.textMuted(isDark))
            SettingsToggleChip(
                t(TrKey.ONLINE_CHART_COMBINED),
                chartState.layoutMode == ChartState.LayoutMode.COMBINED,
                { chartState.layoutMode = ChartState.LayoutMode.COMBINED },
                isDark
            )
            SettingsToggleChip(
                t(TrKey.ONLINE_CHART_SPLIT),
                chartState.layoutMode == ChartState.LayoutMode.SPLIT,
                { chartState.layoutMode = ChartState.LayoutMode.SPLIT },
                isDark
            )
            if (chartState.layoutMode == ChartState.LayoutMode.SPLIT) {
                // Without fillMaxWidth, the checkbox row takes only the width it needs, so it sits
                // right after the chips.
                Row(
                    Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    DsCheckbox(splitSyncWheel, onSplitSyncWheel, Modifier.size(18.dp), isDark = isDark)
                    // The label uses labelSmall here, where the stacked form uses bodySmall, to
                    // match the row's other text.
                    Text(t(TrKey.ONLINE_SYNC_WHEEL), style = MaterialTheme.typography.labelSmall, color = DS.textPrimary(isDark))
                }
            }
        }
    }
}
