/*
 * Compose UI for the online monitoring header, together with the session banner, the stop dialog
 * and the empty-state cards. OnlineHeader receives all state and callbacks from its caller and
 * changes nothing itself: every chip, checkbox and button only reports through a callback. It
 * measures its width with BoxWithConstraints and, below 1280dp, switches to a compact toolbar that
 * leaves the chart switches out of the row and tells the filter popup slot it is compact. The one
 * piece of state it owns is the popup's vertical offset: OnlineHeader remembers a MutableIntState,
 * settingsChipBox writes the chip's measured height into it, and the Popup reads it back on later
 * compositions.
 */
package com.garvimex.online.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.garvimex.TrKey
import com.garvimex.hid.OnlineMonitoringPhase
import com.garvimex.t
import com.garvimex.theme.AppDialogCard
import com.garvimex.theme.DS
import com.garvimex.theme.DialogButtonRow
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.DsToolbarToggleChip
import com.garvimex.theme.Motion
import com.garvimex.theme.Radius
import com.garvimex.theme.SettingsToggleChip
import kotlin.comparisons.minOf
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_alert_triangle
import norvonix.common.generated.resources.ic_circle_check
import norvonix.common.generated.resources.ic_circle_dot
import norvonix.common.generated.resources.ic_nav_settings
import org.jetbrains.compose.resources.painterResource

/**
 * Chart layout switches in two arrangements. With compact true, a label, the chip row and the
 * checkbox row are stacked in a column; otherwise a prefix, the chips and the checkbox sit in one
 * row. A chip shows as selected only by comparing chartMode, so a tap has no visible effect until
 * the caller passes the new mode back. In this file the only call passes compact = false.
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
    // Stacked arrangement, with 10dp between the label, the chips and the checkbox row.
    if (compact) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                t(TrKey.CHART_LAYOUT_MODE),
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.SemiBold,
                color = DS.textMuted(isDark),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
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
            // The sync-wheel checkbox exists only in SPLIT mode; its value lives in the caller, so
            // it is kept while the row is hidden in COMBINED mode.
            if (chartMode == OnlineChartMode.SPLIT) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // checked comes only from splitSyncWheel and changes go straight to the
                    // caller, so the box flips only after the caller updates that flag.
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
        // Single-row arrangement: the prefix text replaces the stacked label, and spacing is
        // tighter (6dp inside the checkbox row).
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
            // Same SPLIT-only rule as in the stacked branch.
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

// Online session banner: picks a message, accent colour and finalize option from the
// monitoring phase, then draws the banner with its icon, text and optional finalize button.
@Composable
internal fun OnlineSessionBanner(
    phase: OnlineMonitoringPhase,
    pointCount: Int,
    deviceOn: Boolean,
    isDark: Boolean,
    onFinalizeSession: () -> Unit,
) {
    // The when yields the message, whether to offer finalize and the accent colour. Idle, Active,
    // StoppedSaved and any phase not listed return before any layout, so no banner and no space is
    // drawn. Both listed phases pick by deviceOn in the same way. Example: StoppedWithBuffer with
    // deviceOn false and pointCount 120 gives the stopped-buffer text formatted with 120, a muted
    // accent and no button. With deviceOn true it gives the open-session text, an amber accent and
    // a finalize button.
    val (message, showFinalize, accent) = when (phase) {
        OnlineMonitoringPhase.Idle,
        OnlineMonitoringPhase.Active,
        OnlineMonitoringPhase.StoppedSaved,
        -> return

        OnlineMonitoringPhase.PausedOpenSession ->
            if (deviceOn) {
                Triple(
                    t(TrKey.ONLINE_BANNER_OPEN_SESSION, pointCount),
                    true,
                    DS.warningAmber,
                )
            } else {
                Triple(
                    t(TrKey.ONLINE_BANNER_STOPPED_BUFFER, pointCount),
                    false,
                    DS.textMuted(isDark),
                )
            }

        OnlineMonitoringPhase.StoppedWithBuffer ->
            if (deviceOn) {
                Triple(
                    t(TrKey.ONLINE_BANNER_OPEN_SESSION, pointCount),
                    true,
                    DS.warningAmber,
                )
            } else {
                Triple(
                    t(TrKey.ONLINE_BANNER_STOPPED_BUFFER, pointCount),
                    false,
                    DS.textMuted(isDark),
                )
            }

        else -> return
    }
    // The background tint and the border are both taken from accent: alpha 0.18 in dark mode or
    // 0.12 in light mode for the fill, and 0.35 for the border. Clipping before background keeps
    // the fill inside controlShape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Radius.controlShape)
            .background(accent.copy(alpha = if (isDark) 0.18f else 0.12f))
            .border(1.dp, accent.copy(alpha = 0.35f), Radius.controlShape)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The same triangle icon is used in every case; only its tint follows the accent.
        Icon(
            painter = painterResource(Res.drawable.ic_alert_triangle),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = accent,
        )
        // weight(1f) gives the message all the width the icon and button leave, so long text wraps
        // and the button stays at the end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = message,
                style = MaterialTheme.typography.bodySmall,
                color = DS.textPrimary(isDark),
                lineHeight = 18.sp,
            )
        }
        // showFinalize is true only in the device-on branches, so finalizing is never offered
        // while the device is off.
        if (showFinalize) {
            TextButton(onClick = onFinalizeSession) {
                Text(
                    t(TrKey.ONLINE_ACTION_FINALIZE_SESSION),
                    style = MaterialTheme.typography.labelMedium,
                    color = accent,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Header of the online screen: a row with a title and status column on the left and right-aligned
 * controls, followed by the session banner. The chart controls and settings chip appear only while
 * the device is on or monitoring runs.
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
    filterMenuContent: @Composable (compactToolbar: Boolean) -> Unit,
    /** Finalizes the open session (the banner's button). */
    onFinalizeSession: () -> Unit,
    /** Asks how to stop, see [OnlineStopSessionDialog]. */
    onStop: () -> Unit,
    /** Starts monitoring, or resumes a paused session. */
    onStart: () -> Unit,
    onClear: () -> Unit,
    onExport: () -> Unit,
) {
    // Read here during composition because the onGloballyPositioned callback in settingsChipBox
    // runs outside composition and cannot read LocalDensity itself.
    val filterDensity = LocalDensity.current
    // Remembered at this level, outside the deviceOn || isRunning branch, so the last measured
    // offset is kept while the chip is not shown. It is 0 until the chip's first layout pass.
    val onlineFilterMenuY = remember { mutableIntStateOf(0) }
    // Панель активна при включённом приборе, не только при isRunning; когда она скрыта, фильтр закрывается.
    val chartControlsVisible = deviceOn || isRunning
    // Keyed on visibility, so it runs on the first composition and again each time the value
    // flips. It only asks the caller to close; the popup disappears once onlineFilterOpen comes
    // back false.
    LaunchedEffect(chartControlsVisible) {
        if (!chartControlsVisible && onlineFilterOpen) onOnlineFilterOpenChange(false)
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            val headerMaxWidth = maxWidth
            // Example: a header 1100dp wide is compact; one 1400dp wide is not.
            val compactToolbar = headerMaxWidth < 1280.dp
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // In compact mode the title column and the control Box both carry weight(1f), so
                // they split the leftover width equally, and widthIn(min = 0.dp) lets the title
                // shrink. In wide mode the title is sized to its content, capped at the smaller of
                // 320dp and 45% of the width; at 1400dp, 45% is 630dp, so the cap is 320dp and the
                // Box takes the rest.
                val titleWidthMod = if (compactToolbar) {
                    Modifier.weight(1f).widthIn(min = 0.dp)
                } else {
                    Modifier.widthIn(max = minOf(320.dp, headerMaxWidth * 0.45f))
                }
                // In compact mode the texts fill the weighted column, so the ellipsis cuts at the
                // column edge rather than at the text's own width.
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
                    // Precedence is hydrating, then running, then the buffered point count.
                    // Example: running with 0 points shows the active text with 0; stopped with 5
                    // points shows the stopped text with 5; stopped with 0 points shows the plain
                    // stopped text.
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
                    // The 44dp minimum keeps the row height steady when the chart controls and
                    // chip are not shown.
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 44.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Together with the existing spacer rule, this keeps the controls at the
                        // end when there is spare width.
                        Spacer(Modifier.weight(1f))
                        OnlineMonitoringActions(
                            isDark = isDark,
                            isRunning = isRunning,
                            monitoringPhase = monitoringPhase,
                            pointCount = pointCount,
                            onStop = onStop,
                            onStart = onStart,
                            onClear = onClear,
                            onExport = onExport,
                        )
                        Spacer(Modifier.width(8.dp))
                        // Same condition as chartControlsVisible, so the chip leaves composition
                        // in the same pass in which the effect above asks to close the popup.
                        if (deviceOn || isRunning) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // In the compact toolbar the chart switches are in the filter popup.
                                if (!compactToolbar) {
                                    OnlineHeaderChartSection(
                                        isDark = isDark,
                                        chartMode = chartMode,
                                        onChartMode = onChartMode,
                                        splitSyncWheel = splitSyncWheel,
                                        onSplitSyncWheel = onSplitSyncWheel,
                                        compact = false,
                                    )
                                }
                                // Receives the shared offset state, so the chip's measurement is
                                // stored in OnlineHeader's remembered value.
                                settingsChipBox(
                                    filterDensity = filterDensity,
                                    onlineFilterOpen = onlineFilterOpen,
                                    onOnlineFilterOpenChange = onOnlineFilterOpenChange,
                                    isDark = isDark,
                                    onlineFilterMenuYState = onlineFilterMenuY,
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
        // Session phase banner: in PausedOpenSession with the device on it offers "finalize session".
        OnlineSessionBanner(
            phase = monitoringPhase,
            pointCount = pointCount,
            deviceOn = deviceOn,
            isDark = isDark,
            onFinalizeSession = onFinalizeSession,
        )
    }
}

// Start (or resume) / stop, clear and export buttons of the online header. Clear shows only while
// monitoring is stopped with points in the buffer.
@Composable
private fun OnlineMonitoringActions(
    isDark: Boolean,
    isRunning: Boolean,
    monitoringPhase: OnlineMonitoringPhase,
    pointCount: Int,
    onStop: () -> Unit,
    onStart: () -> Unit,
    onClear: () -> Unit,
    onExport: () -> Unit,
) {
    // While running, only Stop and Export are shown. When stopped, the primary Start or Resume
    // button comes first, then Clear, with Export always last.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (isRunning) {
            SecondaryButton(text = t(TrKey.ONLINE_STOP), onClick = onStop, isDark = isDark)
        } else {
            // Only PausedOpenSession labels the button Resume. Other stopped phases show Start
            // even when points are buffered, and both labels call onStart.
            val paused = monitoringPhase == OnlineMonitoringPhase.PausedOpenSession
            PrimaryButton(text = t(if (paused) TrKey.ONLINE_RESUME else TrKey.ONLINE_START), onClick = onStart)
            if (pointCount > 0) SecondaryButton(text = t(TrKey.ONLINE_CLEAR), onClick = onClear, isDark = isDark)
        }
        // Outside the running check, so export is available whether or not monitoring runs.
        SecondaryButton(text = t(TrKey.ONLINE_EXPORT_REPORT), onClick = onExport, isDark = isDark)
    }
}

// Asks how to stop monitoring: pause keeps the logger recording, so the session stays open;
// save session switches the logger off. Dismissing keeps monitoring running.
@Composable
internal fun OnlineStopSessionDialog(
    isDark: Boolean,
    onPause: () -> Unit,
    onSaveSession: () -> Unit,
    onDismiss: () -> Unit,
) {
    // A tap outside the dialog and the Cancel button both go to onDismiss, so both count as the
    // same choice.
    Dialog(onDismissRequest = onDismiss) {
        // The card stays between 420dp and 560dp wide, whatever the window offers.
        AppDialogCard(isDark = isDark, modifier = Modifier.widthIn(min = 420.dp, max = 560.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Text(
                    t(TrKey.ONLINE_STOP_SESSION_QUESTION),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = DS.textPrimary(isDark),
                )
                Text(t(TrKey.ONLINE_STOP_SESSION_HINT), style = MaterialTheme.typography.bodySmall, color = DS.textMuted(isDark))
                // The three buttons share the width equally; Save session is the only primary
                // button.
                DialogButtonRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    SecondaryButton(t(TrKey.SETTINGS_CANCEL), onDismiss, isDark, Modifier.weight(1f))
                    SecondaryButton(t(TrKey.ONLINE_STOP_DIALOG_PAUSE), onPause, isDark, Modifier.weight(1f))
                    PrimaryButton(t(TrKey.ONLINE_SAVE_SESSION), onSaveSession, Modifier.weight(1f))
                }
            }
        }
    }
}

//  Helpers

// Placeholder card shown when no device is online.
@Composable
fun NoDeviceOnline(isDark: Boolean) {
    // Fills all space the parent gives it; the background and border share cardShape so they
    // follow the same corners.
    Box(
        Modifier.fillMaxSize().background(DS.surface(isDark), Radius.cardShape).border(1.dp, DS.border(isDark), Radius.cardShape),
        Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(t(TrKey.ONLINE_NO_DEVICE), color = DS.textMuted(isDark), style = MaterialTheme.typography.titleMedium)
            // The hint uses the muted colour at 70% alpha, so it reads as secondary to the first
            // line.
            Text(t(TrKey.ONLINE_NO_DEVICE_HINT), color = DS.textMuted(isDark).copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall)
        }
    }
}

// Empty-state card shown when the device is off: a warning icon followed by
// title, body and hint texts.
@Composable
internal fun DeviceOffOnlineEmpty(isDark: Boolean) {
    // padding comes after background and border, so the 32dp inset sits inside the card's border.
    Box(
        Modifier
            .fillMaxSize()
            .background(DS.surface(isDark), Radius.cardShape)
            .border(1.dp, DS.border(isDark), Radius.cardShape)
            .padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The 440dp cap keeps centred text lines short on wide screens.
        Column(
            modifier = Modifier.widthIn(max = 440.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Icon tile: amber at 18% alpha in dark mode or 12% in light mode behind a full-amber
            // 28dp icon.
            Box(
                Modifier
                    .size(56.dp)
                    .clip(Radius.controlShape)
                    .background(
                        if (isDark) DS.amber500.copy(alpha = 0.18f) else DS.amber500.copy(alpha = 0.12f),
                        Radius.controlShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(Res.drawable.ic_alert_triangle),
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = DS.amber500,
                )
            }
            Text(
                text = t(TrKey.ONLINE_DEVICE_OFF_TITLE),
                color = DS.textPrimary(isDark),
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                text = t(TrKey.ONLINE_DEVICE_OFF_BODY),
                color = DS.textSub(isDark),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = t(TrKey.ONLINE_DEVICE_OFF_HINT),
                color = DS.textMuted(isDark),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Vertical 1dp line, half the height available to it, in the divider colour.
 */
@Composable
private fun HeaderDivider(isDark: Boolean) {
    Box(
        Modifier
            .fillMaxHeight(0.5f)
            .width(1.dp)
            .background(DS.surfaceDivider(isDark)),
    )
}

/**
 * Fixed 28dp slot with two stacked layers. The first is an amber clickable badge that calls sync,
 * shown only while not busy and hasUnsynced is true. The second is an AnimatedContent that shows a
 * loader tile while busy and a check tile otherwise.
 */
@Composable
private fun HeaderSyncSlot(
    isDark: Boolean,
    hasUnsynced: Boolean,
    syncBusy: Boolean,
    levelDeviceOff: Boolean,
    sync: () -> Unit,
) {
    // The outer size is fixed, so the slot keeps its footprint while children scale in and out.
    Box(Modifier.size(28.dp), contentAlignment = Alignment.Center) {
        // Enter uses a medium tween plus spring scale from 0.8; exit uses fast tweens down to 0.8.
        AnimatedVisibility(
            visible = !syncBusy && hasUnsynced,
            enter = fadeIn(Motion.MED_TWEEN) + scaleIn(Motion.SPRING_MED, initialScale = 0.8f),
            exit = fadeOut(Motion.FAST_TWEEN) + scaleOut(Motion.TWEEN_FAST, targetScale = 0.8f),
        ) {
            Box(
                Modifier
                    .size(28.dp)
                    .clip(Radius.controlShape)
                    .background(DS.amber500, Radius.controlShape)
                    .clickable(onClick = sync),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painterResource(Res.drawable.ic_circle_dot),
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(16.dp),
                )
            }
        }
        // contentKey is the boolean itself, so a transition runs only when syncBusy flips.
        // Incoming content scales from 0.6 while outgoing shrinks to 0.6 at the same time.
        AnimatedContent(
            targetState = syncBusy,
            transitionSpec = {
                (fadeIn(Motion.MED_TWEEN) + scaleIn(Motion.SPRING_MED, initialScale = 0.6f))
                    .togetherWith(fadeOut(Motion.FAST_TWEEN) + scaleOut(Motion.TWEEN_FAST, targetScale = 0.6f))
            },
            contentKey = { it },
            label = "header-sync-slot",
        ) { busy ->
            if (busy) {
                Box(
                    Modifier
                        .size(28.dp)
                        .clip(Radius.controlShape)
                        .background(DS.surface(isDark), Radius.controlShape)
                        .border(1.dp, DS.border(isDark), Radius.controlShape),
                    contentAlignment = Alignment.Center,
                ) { LoaderD(color = AppAccent, size = 16) }
            } else {
                Box(
                    Modifier
                        .size(28.dp)
                        .clip(Radius.controlShape)
                        .background(DS.muted(isDark), Radius.controlShape)
                        .border(1.dp, DS.border(isDark), Radius.controlShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // levelDeviceOff only dims the check icon; the tile itself is drawn the same
                    // way.
                    val tint = if (levelDeviceOff) DS.textDisabled(isDark) else DS.textPrimary(isDark)
                    Icon(
                        painterResource(Res.drawable.ic_circle_check),
                        contentDescription = null,
                        tint = tint,
                        modifier = Modifier.size(14.dp),
                    )
                }
            }
        }
    }
}

/**
 * Settings chip of the online header. Toggles the filter popup, which opens
 * just below the chip.
 */
@Composable
private fun settingsChipBox(
    filterDensity: Density,
    onlineFilterOpen: Boolean,
    onOnlineFilterOpenChange: (Boolean) -> Unit,
    isDark: Boolean,
    onlineFilterMenuYState: MutableIntState,
    headerMaxWidth: Dp,
    filterMenuContent: @Composable (Boolean) -> Unit,
    compactToolbar: Boolean,
) {
    // Delegated through the state passed in from OnlineHeader, so a write here updates that
    // remembered value.
    var onlineFilterMenuY by onlineFilterMenuYState
    Box {
        // onClick sends the inverse of the current flag and leaves the change to the caller. The
        // modifier stores the chip height plus 4dp in pixels after each layout; example: a chip
        // 72px tall at density 2 gives 72 + 8 = 80px.
        DsToolbarToggleChip(
            selected = onlineFilterOpen,
            onClick = { onOnlineFilterOpenChange(!onlineFilterOpen) },
            isDark = isDark,
            modifier =
                Modifier.onGloballyPositioned { coords ->
                    // Menu starts 4dp below the chip's bottom edge
                    onlineFilterMenuY = coords.size.height + with(filterDensity) { 4.dp.roundToPx() }
                },
            icon = painterResource(Res.drawable.ic_nav_settings),
            contentDescription = t(TrKey.ONLINE_FILTER_A11Y),
        )
        // The popup is composed only while open. Its TopStart alignment and offset place it
        // relative to the enclosing Box, so the stored height puts it just under the chip.
        if (onlineFilterOpen) {
            // Being focusable, the popup sends outside taps and back presses to onDismissRequest,
            // which asks the caller to close.
            Popup(
                alignment = Alignment.TopStart,
                offset = IntOffset(0, onlineFilterMenuY),
                onDismissRequest = { onOnlineFilterOpenChange(false) },
                properties = PopupProperties(focusable = true),
            ) {
                // Width is capped at the smaller of 440dp and the header width; a 380dp header
                // gives 380dp.
                Column(
                    modifier = Modifier.widthIn(max = minOf(440.dp, headerMaxWidth)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Passes compactToolbar so the slot knows whether the inline chart switches
                    // were left out of the header row.
                    filterMenuContent(compactToolbar)
                }
            }
        }
    }
}
