/*
 * Renders the header of the online monitoring screen. On the left it shows a title with a one-line
 * status under it. On the right it shows chart-mode controls and a settings chip. The available
 * width picks between a compact layout, where the title shares space by weight, and a wide one,
 * where the title width is capped. The controls exist only while the device is on or a run is
 * active. An effect tells the caller to close the filter menu when they vanish, so the open flag
 * never outlives the chip it belongs to. The menu's vertical offset lives in remembered state and
 * is passed, with density and header width, to settingsChipBox.
 */
package com.garvimex.online.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.hid.OnlineMonitoringPhase
import com.garvimex.t
import com.garvimex.theme.DS

/**
 * OnlineHeader holds no open flag of its own. onlineFilterOpen comes from the caller and changes
 * only through onOnlineFilterOpenChange, so the caller must pass the new value back for the menu
 * to react.
 */
@Composable
fun OnlineHeader(
    isDark: Boolean,
    isRunning: Boolean,
    isHydrating: Boolean,
    monitoringPhase: OnlineMonitoringPhase,
    deviceOn: Boolean,
    /** Число точек онлайн-эфира для строки статуса. */
    pointCount: Int,
    chartMode: OnlineChartMode,
    onChartMode: (OnlineChartMode) -> Unit,
    splitSyncWheel: Boolean,
    onSplitSyncWheel: (Boolean) -> Unit,
    onlineFilterOpen: Boolean,
    onOnlineFilterOpenChange: (Boolean) -> Unit,
    filterMenuContent: @Composable (dismiss: Boolean) -> Unit,
) {
    val filterDensity = LocalDensity.current
    // Starts at 0 and survives recompositions. settingsChipBox receives the state holder itself
    // rather than a plain Int.
    val onlineFilterMenuY = remember { mutableIntStateOf(0) }
    // Панель активна при включённом приборе, не только при isRunning; когда она скрыта, фильтр закрывается.
    val chartControlsVisible = deviceOn || isRunning
    // Keyed on visibility, so it runs again only when the controls appear or disappear. For
    // example, the device turning off while not running flips the key to false, and an open menu
    // is then asked to close.
    LaunchedEffect(chartControlsVisible) {
        if (!chartControlsVisible && onlineFilterOpen) onOnlineFilterOpenChange(false)
    }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val headerMaxWidth = maxWidth
        // For example, a 1000.dp header is compact, while 1280.dp or more uses the wide layout.
        val compactToolbar = headerMaxWidth < 1280.dp
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // In compact mode the title column has weight 1, like the controls box, so the two
            // split the leftover width and the title may shrink to zero. In wide mode the width is
            // capped at the smaller of 320.dp and 45% of the header; for example, 1400.dp gives
            // min(320, 630) = 320.dp.
            val titleWidthMod = if (compactToolbar) {
                Modifier.weight(1f).widthIn(min = 0.dp)
            } else {
                Modifier.widthIn(max = minOf(320.dp, headerMaxWidth * 0.45f))
            }
            // Filling the width only in compact mode makes the ellipsis cut at the column edge. In
            // wide mode the text keeps its own width up to the cap.
            val titleTextModifier = if (compactToolbar) Modifier.fillMaxWidth() else Modifier
            Column(Modifier.padding(end = if (compactToolbar) 8.dp else 12.dp).then(titleWidthMod)) {
                Text(
                    t(TrKey.ONLINE_MONITORING_TITLE),
                    modifier = titleTextModifier,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                    color = if (isDark) Color.White else DS.textPrimaryLight,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
                // Order matters here: loading beats running, and a stopped session with points
                // still shows its count. For example, not hydrating, not running and pointCount 0
                // falls through to the plain stopped text.
                val statusPair: Pair<String, Color> = when {
                    isHydrating -> Pair(t(TrKey.ONLINE_STATUS_LOADING), DS.blue600)
                    isRunning ->
                        Pair(t(TrKey.ONLINE_STATUS_ACTIVE_POINTS, pointCount), DS.green600)
                    pointCount > 0 ->
                        Pair(t(TrKey.ONLINE_STATUS_STOPPED_POINTS, pointCount), DS.textMuted(isDark))
                    else ->
                        Pair(t(TrKey.ONLINE_STATUS_STOPPED), DS.textMuted(isDark))
                }
                Text(
                    statusPair.first,
                    modifier = titleTextModifier,
                    style = MaterialTheme.typography.labelSmall,
                    color = statusPair.second,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
            }
            // Зона справа от заголовка: контролы прижаты вправо спейсером `weight(1f)`.
            Box(
                Modifier
                    .weight(1f)
                    .widthIn(min = 0.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The 44.dp minimum keeps the header height steady whether or not the controls are
                // shown.
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 44.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Spacer(Modifier.weight(1f))
                    // Same condition as chartControlsVisible, so the effect above closes the
                    // filter exactly when this block leaves composition.
                    if (deviceOn || isRunning) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The chart section always gets compact = false. compactToolbar is
                            // passed only to settingsChipBox.
                            OnlineHeaderChartSection(
                                isDark = isDark,
                                chartMode = chartMode,
                                onChartMode = onChartMode,
                                splitSyncWheel = splitSyncWheel,
                                onSplitSyncWheel = onSplitSyncWheel,
                                compact = false,
                            )
                            settingsChipBox(
                                filterDensity = filterDensity,
                                onlineFilterOpen = onlineFilterOpen,
                                onOnlineFilterOpenChange = onOnlineFilterOpenChange,
                                isDark = isDark,
                                onlineFilterMenuY = onlineFilterMenuY,
                                headerMaxWidth = headerMaxWidth,
                                filterMenuContent = filterMenuContent,
                                compactToolbar = compactToolbar,
                            )
                        }
                    }
                }
            }
        }
    }
}
