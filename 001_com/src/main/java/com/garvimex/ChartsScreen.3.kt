/*
 * Builds the charts screen's options popup as one bounded, scrollable panel. Its sections run in a
 * fixed order: the compact toolbar section with a divider (only when the toolbar is compact), then
 * the title, then the fit/scroll split-mode buttons (only in SPLIT layout), and last either the
 * derived humidity toggles or a muted note. The controls hold no local state. Each click writes
 * straight to DisplayUnitsPrefs, and the selected or checked look comes only from the parameters
 * the caller passes in, so a control changes on screen only when the caller recomposes with the
 * new value.
 */
package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garvimex.common.AppLanguage
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.reports.DerivedHygroConfig
import com.garvimex.reports.dewPointCalculationDescription
import com.garvimex.theme.DS
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.HoverInfoIcon
import com.garvimex.theme.HoverTooltipSplitOptionButton
import com.garvimex.theme.Radius
import com.garvimex.ui.chart.ChartToolbarLayoutSection

// Options popup of the charts screen: layout controls, split mode
// and toggles for derived humidity values.
@Composable
internal fun ChartOptionsContent(
    chartHeaderMaxWidth: Dp,
    isDark: Boolean,
    compactChartToolbar: Boolean,
    chartState: ChartState,
    chartRetained: ChartNavigationRetained,
    derivedHygroConfig: DerivedHygroConfig?,
    appLang: AppLanguage,
    chartSplitScrollablePref: Boolean,
    chartSplitFitHoverTip: String,
    chartSplitScrollHoverTip: String,
    chartShowAh: Boolean,
    chartAhLabel: String,
    chartShowDew: Boolean,
    chartTdLabel: String,
) {
    // Remembered so the scroll position survives recompositions while the popup stays composed;
    // scrolling starts once content exceeds the 560dp height cap below.
    val chartFilterPopupScroll = rememberScrollState()
    // The width is capped at the smaller of 440dp and the header's max width; for example, a 360dp
    // header gives a 360dp panel, and a 600dp header still gives 440dp.
    Column(
        modifier = Modifier
            .widthIn(max = minOf(440.dp, chartHeaderMaxWidth))
            .heightIn(max = 560.dp)
            .verticalScroll(chartFilterPopupScroll)
            .background(
                DS.surface(isDark),
                Radius.panelShape,
            )
            .border(1.dp, DS.border(isDark), Radius.panelShape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Компактная ширина: режим и опции разложены по осям Y/T в колонке опций.
        if (compactChartToolbar) {
            // The wheel-sync flag is read from and written to chartRetained rather than held in
            // local state here. With compact set, the layout label, chips and sync option stack in
            // this narrow column instead of sitting in the toolbar.
            ChartToolbarLayoutSection(
                isDark = isDark,
                chartState = chartState,
                splitSyncWheel = chartRetained.splitSyncWheel,
                onSplitSyncWheel = { chartRetained.splitSyncWheel = it },
                compact = true,
            )
            // Only drawn in the compact branch, to separate the toolbar controls from the display
            // options that follow.
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 4.dp),
                color = DS.border(isDark),
            )
        }
        // The title is shown whether or not the toolbar is compact.
        Text(
            text = t(TrKey.CHART_DISPLAY_OPTIONS),
            color = DS.textPrimary(isDark),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
        // Режим сплита: заполнение долей или скролл.
        if (chartState.layoutMode == ChartState.LayoutMode.SPLIT) {
            // The two buttons share one boolean, one negated and one not, so exactly one shows as
            // selected at any time.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Clicking writes the preference only; the selected state flips when
                // chartSplitScrollablePref comes back changed.
                HoverTooltipSplitOptionButton(
                    text = t(TrKey.CHART_SPLIT_FIT),
                    selected = !chartSplitScrollablePref,
                    hoverTitle = chartSplitFitHoverTip,
                    onClick = { DisplayUnitsPrefs.setChartSplitScrollable(false) },
                    isDark = isDark,
                )
                HoverTooltipSplitOptionButton(
                    text = t(TrKey.CHART_SPLIT_SCROLL),
                    selected = chartSplitScrollablePref,
                    hoverTitle = chartSplitScrollHoverTip,
                    onClick = { DisplayUnitsPrefs.setChartSplitScrollable(true) },
                    isDark = isDark,
                )
            }
        }

        // Absolute humidity and dew point need a hygro configuration, so a null config replaces
        // both checkboxes with the note in the else branch.
        if (derivedHygroConfig != null) {
            // Worked out from the config and the app language each time this branch composes, and
            // shown only through the info icon on the dew point row.
            val dewPointInfo = dewPointCalculationDescription(derivedHygroConfig, appLang)
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Checkbox, 6dp gap and label sit in a start-aligned row, so the label lines up
                // the same way in both toggle rows.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Controlled checkbox: checked comes from chartShowAh, and a toggle only
                    // writes the preference without changing local state.
                    DsCheckbox(
                        checked = chartShowAh,
                        onCheckedChange = { DisplayUnitsPrefs.setChartDerivedAhVisible(it) },
                        modifier = Modifier.size(20.dp),
                        isDark = isDark,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(chartAhLabel, color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodySmall)
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Same controlled pattern as the humidity row, backed by chartShowDew and the
                    // dew point preference.
                    DsCheckbox(
                        checked = chartShowDew,
                        onCheckedChange = { DisplayUnitsPrefs.setChartDerivedDewPointVisible(it) },
                        modifier = Modifier.size(20.dp),
                        isDark = isDark,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(chartTdLabel, color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodySmall)
                    // Extra gap before the info icon, which only the dew point row has.
                    Spacer(Modifier.width(4.dp))
                    // Shows on hover the dew point calculation description computed above from the
                    // config and language.
                    HoverInfoIcon(text = dewPointInfo, isDark = isDark)
                }
            }
        } else {
            // Muted label style, since this text only explains why the derived value toggles are
            // absent.
            Text(
                text = t(TrKey.CHART_NO_HYGRO_PAIR),
                color = DS.textMuted(isDark),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
