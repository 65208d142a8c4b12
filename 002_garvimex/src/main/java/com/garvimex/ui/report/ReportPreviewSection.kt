/*
 * Builds the report area of the screen. A header shows the logger time and two buttons that ask
 * `manager.instrument.getSessions` for the session list or for session data. Below it are two
 * session-picker dialogs, then one of three bodies: a progress card while loading, the report
 * itself, or an empty placeholder. The caller owns the two selection index lists, and the dialog
 * callbacks change them in place. Tab choice is remembered locally and the report body shows a
 * skeleton until rows are computed and the chosen tab has had one deferred render. A flag from
 * `manager.hazard` can force the violations tab open.
 */
package com.garvimex.ui.report

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garvimex.t
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.common.dateTimeString
import com.garvimex.common.fullDateTimeString
import com.garvimex.device.DeviceGateway
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.isCatalogSessionLoaded
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.LoadingProgress
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.DataRow
import com.garvimex.theme.DS
import com.garvimex.theme.SecondaryButton
import com.garvimex.theme.AppCard
import com.garvimex.theme.ContentLoadingSkeleton
import com.garvimex.theme.Radius
import com.garvimex.ui.sessions.SessionPickerDialog
import com.garvimex.ui.sessions.SessionPickerFooterStyle
import com.garvimex.ui.sessions.sessionPickerRowLabelsLoc
import com.garvimex.ui.sessions.sessionPickerSubtitleLoc
import com.garvimex.ui.shell.LoadingProgressCard
import com.garvimex.ui.shell.cancelSessionsLoadWithToast

import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_nav_report

import java.time.Instant

import kotlinx.coroutines.yield

import org.jetbrains.compose.resources.painterResource

/**
 * Nearly all state comes from the caller, except the tab selection, the rendered tab and the tab
 * menu flag. `selectedSessionIndexes` and `reportFilterSessionIndexes` are changed in place by the
 * dialog callbacks rather than through a change callback. The pickers read them with `toSet()` on
 * each recomposition, so checkmarks only refresh when the lists are observable state or something
 * else recomposes.
 */
@Composable
fun ReportPreviewSection(
    isDark: Boolean,
    appLang: AppLanguage,
    manager: DeviceGateway,
    data: DeviceData?,
    isLoading: Boolean,
    loadingProg: LoadingProgress,
    deviceTime: Instant?,
    availableSessions: List<SessionInfo>,
    cachedRows: List<DataRow>,
    isComputingRows: Boolean,
    channelRawIndexes: List<Int>,
    appliedChannelFilters: List<ChannelFilter>,
    appliedChannelSelected: List<Boolean>,
    appliedSessionIndexes: Set<Int>?,
    appliedTimeFilterEnabled: Boolean,
    appliedTimeFrom: String,
    appliedTimeTo: String,
    selectedSessionIndexes: MutableList<Int>,
    reportFilterSessionIndexes: MutableList<Int>,
    showSessionPicker: Boolean,
    onShowSessionPickerChange: (Boolean) -> Unit,
    showReportFilterSessionPicker: Boolean,
    onShowReportFilterSessionPickerChange: (Boolean) -> Unit,
    reportTableSortState: ReportDataTableSortState?,
    onReportTableSortStateChange: (ReportDataTableSortState) -> Unit,
    onIncludeViolationsChange: (Boolean) -> Unit,
    onSyncIntervalToReportSessions: () -> Unit,
    onReportFilterConfirmLoad: (Set<Int>) -> Unit,
    lastFilePath: String?,
    modifier: Modifier = Modifier,
) {
    // Collected at the top of the section so the statistics tab can use it, whichever body branch
    // is showing.
    val uiDevice by manager.ecl.uiDevice.collectAsState()
    Column(
        modifier = modifier.fillMaxHeight(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                Text(t(TrKey.REPORT_DEVICE_DATA), color = if (isDark) Color.White else DS.textPrimaryLight, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
                // A null `deviceTime` falls back to an em dash rather than leaving the prefix with
                // nothing after it.
                Text("${t(TrKey.REPORT_LOGGER_TIME_PREFIX)}: ${deviceTime?.dateTimeString() ?: "—"}", style = MaterialTheme.typography.labelSmall, color = DS.textMuted(isDark))
            }
            // The button row scrolls sideways, so the buttons are not clipped when the header is
            // narrow.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                SecondaryButton(
                    t(TrKey.CHART_SESSIONS_BTN),
                    {
                        // The dialog opens at once, and the list is fetched with `false` only when
                        // nothing is cached yet. Reopening the dialog therefore reuses the current
                        // list, and a forced reload goes through the dialog's refresh action
                        // instead.
                        onShowSessionPickerChange(true)
                        if (availableSessions.isEmpty()) {
                            manager.instrument.getSessions(false)
                        }
                    },
                    isDark,
                )
                SecondaryButton(
                    t(TrKey.CHART_LOAD_DATA),
                    {
                        // The list is copied to a set, which drops duplicate indexes. An empty
                        // selection calls the overload without indexes, while a non-empty one
                        // passes the chosen positions in `availableSessions`.
                        val selected = selectedSessionIndexes.toSet()
                        if (selected.isEmpty()) {
                            manager.instrument.getSessions(true)
                        } else {
                            manager.instrument.getSessions(true, selected)
                        }
                    },
                    isDark,
                )
            }
        }
        // The load dialog picks sessions by their positions in `availableSessions`, and confirming
        // starts the same load as the header's load button.
        if (showSessionPicker) {
            SessionPickerDialog(
                isDark = isDark,
                sessions = availableSessions,
                selected = selectedSessionIndexes.toSet(),
                title = t(TrKey.REPORT_DIALOG_LOAD_TITLE),
                emptyLabel = t(TrKey.DATA_SESSIONS_EMPTY),
                selectAllLabel = t(TrKey.DATA_SELECT_ALL),
                deselectAllLabel = t(TrKey.DATA_DESELECT),
                refreshListLabel = t(TrKey.DATA_REFRESH_LIST),
                cancelLabel = t(TrKey.SETTINGS_CANCEL),
                loadSelectedLabel = t(TrKey.DATA_LOAD_SELECTED),
                loadAllLabel = t(TrKey.DATA_LOAD_ALL),
                selectedCountText = t(TrKey.DATA_SELECTED_COUNT, selectedSessionIndexes.size),
                rowTitle = { idx, s -> sessionPickerRowLabelsLoc(idx, s).first },
                rowSubtitle = { s -> sessionPickerSubtitleLoc(s) },
                footerStyle = SessionPickerFooterStyle.LoadSelected,
                onSessionToggle = { idx ->
                    if (selectedSessionIndexes.contains(idx)) {
                        // A toggle removes the index if it is present and adds it otherwise, so
                        // the list holds each index at most once.
                        selectedSessionIndexes.remove(idx)
                    } else {
                        selectedSessionIndexes.add(idx)
                    }
                },
                onSelectAll = {
                    selectedSessionIndexes.clear()
                    selectedSessionIndexes.addAll(availableSessions.indices.toList())
                },
                onDeselectAll = { selectedSessionIndexes.clear() },
                onRefresh = { manager.instrument.getSessions(false, forceRefresh = true) },
                onDismiss = { onShowSessionPickerChange(false) },
                onConfirm = {
                    if (!isLoading) {
                        // The selection is copied before the dialog closes. The `!isLoading` check
                        // repeats `primaryEnabled`, so a confirm that arrives during a load does
                        // nothing.
                        val selected = selectedSessionIndexes.toSet()
                        onShowSessionPickerChange(false)
                        if (selected.isEmpty()) {
                            manager.instrument.getSessions(true)
                        } else {
                            manager.instrument.getSessions(true, selected)
                        }
                    }
                },
                primaryEnabled = !isLoading,
            )
        }
        if (showReportFilterSessionPicker) {
            // When no catalog list has been fetched, the filter picker falls back to the sessions
            // inside the loaded data, or to an empty list if there is none. Indexes stored in
            // `reportFilterSessionIndexes` are positions in whichever list is shown here.
            val sessionsList = if (availableSessions.isEmpty()) data?.sessions ?: emptyList() else availableSessions
            SessionPickerDialog(
                isDark = isDark,
                sessions = sessionsList,
                selected = reportFilterSessionIndexes.toSet(),
                title = t(TrKey.REPORT_DIALOG_FILTER_TITLE),
                emptyLabel = t(TrKey.DATA_SESSIONS_EMPTY),
                selectAllLabel = t(TrKey.DATA_SELECT_ALL),
                deselectAllLabel = t(TrKey.DATA_DESELECT),
                refreshListLabel = t(TrKey.DATA_REFRESH_LIST),
                cancelLabel = t(TrKey.SETTINGS_CANCEL),
                loadSelectedLabel = t(TrKey.COMMON_APPLY),
                selectedCountText = t(TrKey.DATA_SELECTED_COUNT, reportFilterSessionIndexes.size),
                rowTitle = { idx, s -> sessionPickerRowLabelsLoc(idx, s).first },
                rowSubtitle = { s ->
                    val base = sessionPickerSubtitleLoc(s)
                    val status = if (isCatalogSessionLoaded(s, data)) {
                        // Each row's subtitle gains a status from `isCatalogSessionLoaded(s,
                        // data)`, giving text like "<subtitle> · <loaded label>".
                        t(TrKey.SIMPLE_SESSION_LOADED)
                    } else {
                        t(TrKey.SIMPLE_SESSION_NOT_LOADED)
                    }
                    "$base · $status"
                },
                footerStyle = SessionPickerFooterStyle.LoadSelected,
                onSessionToggle = { idx ->
                    if (reportFilterSessionIndexes.contains(idx)) reportFilterSessionIndexes.remove(idx) else reportFilterSessionIndexes.add(idx)
                },
                onSelectAll = {
                    reportFilterSessionIndexes.clear()
                    reportFilterSessionIndexes.addAll(sessionsList.indices)
                },
                onDeselectAll = { reportFilterSessionIndexes.clear() },
                onRefresh = { manager.instrument.getSessions(false, forceRefresh = true) },
                onDismiss = { onShowReportFilterSessionPickerChange(false) },
                onConfirm = {
                    if (!isLoading) {
                        // Confirming closes the dialog, passes a copy of the chosen indexes so
                        // later edits to the list don't change it, and then asks the caller to
                        // sync the interval to the report sessions.
                        onShowReportFilterSessionPickerChange(false)
                        onReportFilterConfirmLoad(reportFilterSessionIndexes.toSet())
                        onSyncIntervalToReportSessions()
                    }
                },
                primaryEnabled = !isLoading,
            )
        }
        if (isLoading) {
            // Отмена доступна только пока идёт выгрузка сессий.
            val loadRunning by manager.instrument.sessionsLoadRunning.collectAsState()
            // `onCancel` is null unless `sessionsLoadRunning` is true, so outside a session
            // download the card gets no cancel action.
            LoadingProgressCard(
                loadingProg,
                isDark,
                onCancel = if (loadRunning) {
                    { cancelSessionsLoadWithToast(manager) }
                } else null,
            )
        } else {
            // The report is shown only when data exists and holds at least one session. A null
            // `data` or an empty session list gets the placeholder instead.
            val safeData = data
            if (safeData != null && safeData.sessions.isNotEmpty()) {
                // A null `appliedSessionIndexes` means every session. Otherwise the indexes are
                // sorted, out-of-range ones are dropped, and an empty result falls back to all
                // sessions. For example, with 3 sessions, {5, 1} gives [1, 5] and then only
                // session 1, while {7} gives nothing and so all 3. Because of this, and because
                // `sessions` is non-empty here, the list is never empty.
                val sessionsInReport = remember(safeData.sessions, appliedSessionIndexes) {
                    val all = safeData.sessions
                    val sel = appliedSessionIndexes
                    if (sel == null) all else sel.sorted().mapNotNull { all.getOrNull(it) }.ifEmpty { all }
                }
                AppCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
                    // Четыре чипа в одну строку на всю ширину карточки.
                    // Верхняя строка: сессии / измерения / начало / конец.
                    Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        // Each chip's weight is its share of the row after spacing. With weights 1
                        // + 1.15 + 2.25 + 2.25 = 6.65, each date chip gets about 34% of the width
                        // and the sessions chip about 15%.
                        ReportStatChip(t(TrKey.REPORT_STAT_SESSIONS), sessionsInReport.size.toString(), isDark, Modifier.weight(1f))
                        // The counts are summed as Long, so a large total across many sessions
                        // cannot wrap as Int would. For example, 1200 and 800 measures show as
                        // "2000".
                        ReportStatChip(t(TrKey.REPORT_STAT_MEASURES), sessionsInReport.sumOf { it.measuresCount.toLong() }.toString(), isDark, Modifier.weight(1.15f))
                        // Start and end are the earliest start and the latest end across the
                        // included sessions, not the first and last sessions in list order.
                        val sessStart = sessionsInReport.minOfOrNull { it.startDateTime }
                        val sessEnd = sessionsInReport.maxOfOrNull { it.endDateTime }
                        ReportStatChip(
                            t(TrKey.DATA_META_START),
                            sessStart?.fullDateTimeString() ?: "—",
                            isDark,
                            Modifier.weight(2.25f),
                        )
                        ReportStatChip(
                            t(TrKey.DATA_META_END),
                            sessEnd?.fullDateTimeString() ?: "—",
                            isDark,
                            Modifier.weight(2.25f),
                        )
                    }
                }
                // The tab order fixes the index numbers used below: 0 statistics, 1 chart, 2 data
                // table, 3 violations and 4 sessions.
                val reportTabs = listOf(
                    t(TrKey.REPORT_TAB_STATISTICS),
                    t(TrKey.REPORT_TAB_CHART),
                    t(TrKey.REPORT_TAB_DATA_TABLE),
                    t(TrKey.REPORT_TAB_VIOLATIONS),
                    t(TrKey.REPORT_TAB_SESSIONS),
                )
                // These `remember` calls sit inside the data branch. Whenever a load or the
                // placeholder replaces that branch they leave the composition, and the section
                // returns to tab 0 with no rendered tab.
                var selectedTab by remember { mutableStateOf(0) }
                // Null means no tab content may be shown yet, and the skeleton is drawn instead.
                var renderedTab by remember { mutableStateOf<Int?>(null) }
                var reportTabMenuExpanded by remember { mutableStateOf(false) }
                // When the flag becomes true, the section switches to the violations tab (3) and
                // turns on violations through the caller. It then consumes the flag so it resets
                // and does not trigger the switch again.
                val focusViolationsTab by manager.hazard.reportFocusViolationsTab.collectAsState()
                LaunchedEffect(focusViolationsTab) {
                    if (focusViolationsTab) {
                        selectedTab = 3
                        onIncludeViolationsChange(true)
                        manager.hazard.consumeReportViolationsTabFocus()
                    }
                }
                // Сначала сбрасываем отрисованную вкладку и отдаём кадр скелетону, затем показываем выбранную.
                LaunchedEffect(selectedTab, isComputingRows) {
                    // While rows are being computed, the rendered tab is cleared and the effect
                    // stops. The effect restarts when `isComputingRows` turns false, and only then
                    // renders the selected tab.
                    if (isComputingRows) {
                        renderedTab = null
                        return@LaunchedEffect
                    }
                    // Without the `yield`, the switch from the old tab to the new one could happen
                    // without the skeleton ever being drawn in between.
                    renderedTab = null
                    yield()
                    renderedTab = selectedTab
                }
                // `weight(1f)` lets the tab card take all the height the column has left after the
                // header, the stats card and the optional path banner.
                AppCard(isDark = isDark, modifier = Modifier.fillMaxWidth().weight(1f)) {
                    // The strip reports tab clicks and opens or closes its menu only through these
                    // lambdas. The menu-expanded flag is held here.
                    ReportTabStrip(
                        reportTabs,
                        selectedTab,
                        { selectedTab = it },
                        isDark,
                        reportTabMenuExpanded,
                        { reportTabMenuExpanded = it },
                    )
                    Spacer(Modifier.height(10.dp))
                    // Content appears only when rows are ready and the deferred render has caught
                    // up with the current selection. While they differ during a tab switch, the
                    // skeleton shows.
                    if (!isComputingRows && renderedTab != null && renderedTab == selectedTab) {
                        // An index outside 0 to 4 renders nothing inside the card.
                        when (renderedTab) {
                            // Statistics get both the resolved `sessionsInReport` and the raw
                            // `appliedSessionIndexes`, along with the time filter settings and the
                            // collected `uiDevice`.
                            0 -> ReportStatisticsView(
                                safeData,
                                cachedRows,
                                sessionsInReport,
                                appliedChannelFilters,
                                appliedChannelSelected,
                                channelRawIndexes,
                                appliedSessionIndexes,
                                appliedTimeFilterEnabled,
                                appliedTimeFrom,
                                appliedTimeTo,
                                uiDevice,
                                appLang,
                                isDark,
                                Modifier.fillMaxSize(),
                            )
                            1 -> ReportChartTabView(
                                safeData,
                                cachedRows,
                                appliedChannelFilters,
                                appliedChannelSelected,
                                channelRawIndexes,
                                appLang,
                                isDark,
                                Modifier.fillMaxSize(),
                            )
                            // A header click passes its key to `toggleReportTableSort`, which
                            // builds the next sort state from the current one. The caller stores
                            // that new state, so this section keeps no sort state of its own.
                            2 -> ReportDataTableTabView(
                                safeData,
                                cachedRows,
                                appliedChannelFilters,
                                appliedChannelSelected,
                                channelRawIndexes,
                                reportTableSortState,
                                { key -> onReportTableSortStateChange(toggleReportTableSort(reportTableSortState, key)) },
                                isDark,
                                Modifier.fillMaxSize(),
                            )
                            // Violations receive `isDark` as the second argument, ahead of the
                            // filters, unlike the other tab views.
                            3 -> ReportViolationsView(
                                safeData,
                                isDark,
                                appliedChannelFilters,
                                appliedChannelSelected,
                                appliedSessionIndexes,
                                appliedTimeFilterEnabled,
                                appliedTimeFrom,
                                appliedTimeTo,
                                cachedRows,
                            )
                            4 -> ReportSessionsTable(safeData, isDark, true, appliedSessionIndexes)
                            else -> {}
                        }
                    } else {
                        ContentLoadingSkeleton(isDark, Modifier.fillMaxSize())
                    }
                }
                // The banner appears only when `lastFilePath` is non-null. Its blue background is
                // nearly transparent (alpha 0.12) in dark mode and fully opaque in light mode.
                lastFilePath?.let { path ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(DS.blue100.copy(alpha = if (isDark) 0.12f else 1f), Radius.chipShape)
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The icon has a null content description, so accessibility services treat
                        // it as decoration and read only the path text next to it.
                        Icon(
                            painterResource(Res.drawable.ic_nav_report),
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = DS.blue600,
                        )
                        Text(path, color = if (isDark) DS.blue400 else DS.blue600, style = MaterialTheme.typography.labelSmall)
                    }
                }
            } else {
                // The placeholder fills all remaining space and is drawn with the same card shape
                // and border colours as the cards used elsewhere.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(DS.surface(isDark), Radius.cardShape)
                        .border(1.dp, DS.border(isDark), Radius.cardShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(t(TrKey.CHART_NO_DATA), style = MaterialTheme.typography.titleMedium, color = DS.textMuted(isDark))
                        Text(
                            t(TrKey.REPORT_NO_DATA_CLICK_LOAD),
                            style = MaterialTheme.typography.bodySmall,
                            color = DS.textMuted(isDark).copy(alpha = 0.6f),
                        )
                    }
                }
            }
        }
    }
}
