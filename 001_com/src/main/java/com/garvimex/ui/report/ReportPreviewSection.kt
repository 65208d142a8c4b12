/*
 * Renders the report section of the screen. The top area has a header showing the logger time and
 * two buttons: one opens the device session picker, the other loads data. Below it are two
 * session-picker dialogs. One chooses sessions to load from the instrument; the other chooses
 * which sessions the report filter uses. The body then shows a progress card while loading,
 * summary chips plus a five-tab report view when loaded data has sessions, or an empty placeholder
 * otherwise. Selection lists are owned by the caller and mutated in place, and dialog visibility,
 * sort state and filter confirmation go back through callbacks. Tab content is deferred behind a
 * skeleton until the row computation and tab switch settle.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.common.dateTimeString
import com.garvimex.common.fullDateTimeString
import com.garvimex.device.DeviceGateway
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.device.data.isCatalogSessionLoaded
import com.garvimex.hid.LoadingProgress
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.DataRow
import com.garvimex.theme.AppCard
import com.garvimex.theme.ContentLoadingSkeleton
import com.garvimex.theme.DS
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton
import com.garvimex.ui.sessions.SessionPickerDialog
import com.garvimex.ui.sessions.SessionPickerFooterStyle
import com.garvimex.ui.sessions.sessionPickerRowLabelsLoc
import com.garvimex.ui.sessions.sessionPickerSubtitleLoc
import com.garvimex.ui.shell.LoadingProgressCard
import com.garvimex.ui.shell.cancelSessionsLoadWithToast
import com.garvimex.t
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_nav_report
import java.time.Instant
import kotlinx.coroutines.yield
import org.jetbrains.compose.resources.painterResource

/**
 * Most state is hoisted. The two MutableList<Int> selections are edited in place by the dialog
 * callbacks and read during composition for counts and selected sets. Counts and checkmarks only
 * refresh on such edits if the caller passes snapshot-observable lists.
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
    onReportTableSortStateChange: (ReportDataTableSortState?) -> Unit,
    onIncludeViolationsChange: (Boolean) -> Unit,
    onSyncIntervalToReportSessions: () -> Unit,
    onReportFilterConfirmLoad: (Set<Int>) -> Unit,
    lastFilePath: String?,
    modifier: Modifier = Modifier
) {
    // The collected device value is only forwarded to the statistics tab; nothing else in this
    // section reads it.
    val uiDevice by manager.ecl.uiDevice.collectAsState()
    Column(
        modifier = modifier.fillMaxHeight(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    t(TrKey.REPORT_DEVICE_DATA),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                    color = if (isDark) Color.White else DS.textPrimaryLight
                )
                // When the logger time is unknown (null), an em dash is shown instead of a
                // formatted date.
                Text(
                    "${t(TrKey.REPORT_LOGGER_TIME_PREFIX)}: ${deviceTime?.let { dateTimeString(it) } ?: "—"}",
                    style = MaterialTheme.typography.labelSmall,
                    color = DS.textMuted(isDark)
                )
            }
            // Scrolling lets the buttons stay reachable instead of clipping when the header is
            // narrow.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The remembered click lambdas capture list and manager instances, not their
                // contents. Because the same list object survives recomposition, each click still
                // reads the current selection.
                SecondaryButton(
                    text = t(TrKey.CHART_SESSIONS_BTN),
                    onClick = remember(onShowSessionPickerChange, availableSessions, manager) {
                        {
                            onShowSessionPickerChange(true)
                            // Fetches the catalog only when no sessions are known yet. It uses the
                            // false-first-argument form that the dialog's refresh also uses, but
                            // without forceRefresh.
                            if (availableSessions.isEmpty()) manager.instrument.getSessions(false)
                        }
                    },
                    isDark = isDark
                )
                SecondaryButton(
                    text = t(TrKey.CHART_LOAD_DATA),
                    onClick = remember(selectedSessionIndexes, manager) {
                        {
                            // The selection is copied to a set at click time. An empty selection
                            // calls getSessions(true) without an index set instead of passing an
                            // empty set.
                            val indexes = selectedSessionIndexes.toSet()
                            if (indexes.isEmpty()) manager.instrument.getSessions(true)
                            else manager.instrument.getSessions(true, indexes)
                        }
                    },
                    isDark = isDark
                )
            }
        }

        if (showSessionPicker) {
            // This picker loads sessions from the instrument. Its indexes refer to positions in
            // availableSessions.
            SessionPickerDialog(
                isDark = isDark,
                sessions = availableSessions,
                selectedIndexes = selectedSessionIndexes.toSet(),
                title = t(TrKey.REPORT_DIALOG_LOAD_TITLE),
                emptyText = t(TrKey.DATA_SESSIONS_EMPTY),
                selectAllLabel = t(TrKey.DATA_SELECT_ALL),
                deselectLabel = t(TrKey.DATA_DESELECT),
                refreshLabel = t(TrKey.DATA_REFRESH_LIST),
                cancelLabel = t(TrKey.SETTINGS_CANCEL),
                confirmSelectedLabel = t(TrKey.DATA_LOAD_SELECTED),
                confirmAllLabel = t(TrKey.DATA_LOAD_ALL),
                selectedCountLabel = t(TrKey.DATA_SELECTED_COUNT, selectedSessionIndexes.size),
                footerStyle = SessionPickerFooterStyle.LoadSelected,
                canConfirm = !isLoading,
                rowLabel = { idx, s -> sessionPickerRowLabelsLoc(idx, s).first },
                rowSubtitle = { s -> sessionPickerSubtitleLoc(s) },
                onToggleSession = remember(selectedSessionIndexes) {
                    { idx ->
                        if (selectedSessionIndexes.contains(idx)) selectedSessionIndexes.remove(idx)
                        else selectedSessionIndexes.add(idx)
                    }
                },
                onSelectAll = remember(selectedSessionIndexes, availableSessions) {
                    {
                        // Select-all replaces the selection with 0 until size, so stale indexes
                        // from an earlier, longer catalog are dropped. For example, 3 sessions
                        // give [0, 1, 2].
                        selectedSessionIndexes.clear()
                        selectedSessionIndexes.addAll(availableSessions.indices)
                    }
                },
                onDeselectAll = remember(selectedSessionIndexes) {
                    { selectedSessionIndexes.clear() }
                },
                onRefresh = remember(manager) {
                    { manager.instrument.getSessions(false, forceRefresh = true) }
                },
                onCancel = remember(onShowSessionPickerChange) {
                    { onShowSessionPickerChange(false) }
                },
                onConfirm = remember(isLoading, selectedSessionIndexes, onShowSessionPickerChange, manager) {
                    {
                        if (!isLoading) {
                            // The set is copied before the dialog is closed and the load request
                            // is issued.
                            val indexes = selectedSessionIndexes.toSet()
                            onShowSessionPickerChange(false)
                            if (indexes.isEmpty()) manager.instrument.getSessions(true)
                            else manager.instrument.getSessions(true, indexes)
                        }
                    }
                }
            )
        }

        if (showReportFilterSessionPicker) {
            // When no catalog has been fetched, the filter picker falls back to the sessions in
            // the loaded data. Its indexes then refer to that list, which is the same list
            // appliedSessionIndexes is resolved against below.
            val pickerSessions = availableSessions.ifEmpty {
                data?.sessions ?: emptyList()
            }
            SessionPickerDialog(
                isDark = isDark,
                sessions = pickerSessions,
                selectedIndexes = reportFilterSessionIndexes.toSet(),
                title = t(TrKey.REPORT_DIALOG_FILTER_TITLE),
                emptyText = t(TrKey.DATA_SESSIONS_EMPTY),
                selectAllLabel = t(TrKey.DATA_SELECT_ALL),
                deselectLabel = t(TrKey.DATA_DESELECT),
                refreshLabel = t(TrKey.DATA_REFRESH_LIST),
                cancelLabel = t(TrKey.SETTINGS_CANCEL),
                confirmSelectedLabel = t(TrKey.COMMON_APPLY),
                selectedCountLabel = t(TrKey.DATA_SELECTED_COUNT, reportFilterSessionIndexes.size),
                footerStyle = SessionPickerFooterStyle.LoadSelected,
                canConfirm = !isLoading,
                rowLabel = { idx, s -> sessionPickerRowLabelsLoc(idx, s).first },
                rowSubtitle = { s ->
                    val base = sessionPickerSubtitleLoc(s)
                    val status = if (isCatalogSessionLoaded(s, data)) t(TrKey.SIMPLE_SESSION_LOADED) else t(TrKey.SIMPLE_SESSION_NOT_LOADED)
                    "$base · $status"
                },
                onToggleSession = remember(reportFilterSessionIndexes) {
                    { idx ->
                        if (reportFilterSessionIndexes.contains(idx)) reportFilterSessionIndexes.remove(idx)
                        else reportFilterSessionIndexes.add(idx)
                    }
                },
                onSelectAll = remember(reportFilterSessionIndexes, pickerSessions) {
                    {
                        reportFilterSessionIndexes.clear()
                        // Select-all uses the indices of the list actually shown in this dialog,
                        // whichever source it came from.
                        reportFilterSessionIndexes.addAll(pickerSessions.indices)
                    }
                },
                onDeselectAll = remember(reportFilterSessionIndexes) {
                    { reportFilterSessionIndexes.clear() }
                },
                onRefresh = remember(manager) {
                    { manager.instrument.getSessions(false, forceRefresh = true) }
                },
                onCancel = remember(onShowReportFilterSessionPickerChange) {
                    { onShowReportFilterSessionPickerChange(false) }
                },
                onConfirm = remember(isLoading, reportFilterSessionIndexes, onShowReportFilterSessionPickerChange, onReportFilterConfirmLoad, onSyncIntervalToReportSessions) {
                    {
                        // The order is: close the dialog, hand the caller a snapshot of the chosen
                        // indexes, then ask it to align the time interval with those sessions. The
                        // sync therefore runs after the confirm callback has received the
                        // selection.
                        if (!isLoading) {
                            onShowReportFilterSessionPickerChange(false)
                            onReportFilterConfirmLoad(reportFilterSessionIndexes.toSet())
                            onSyncIntervalToReportSessions()
                        }
                    }
                }
            )
        }

        if (isLoading) {
            // A cancel action is offered only while the batch session load reports itself running.
            // Otherwise null is passed and the card shows no cancel control.
            val canCancelBatchLoad by manager.instrument.sessionsLoadRunning.collectAsState()
            val onCancelBatchLoadClick = if (canCancelBatchLoad) {
                remember(manager) { { cancelSessionsLoadWithToast(manager) } }
            } else {
                null
            }
            LoadingProgressCard(loadingProg, isDark, onCancel = onCancelBatchLoadClick)
        } else if (data != null && data.sessions.isNotEmpty()) {
            // A null applied set means all sessions. Otherwise indexes are sorted and out-of-range
            // ones are dropped. For example, {3, 0, 9} with 4 sessions gives [s0, s3]. The result
            // is recomputed only when the sessions list or the applied set changes.
            val sessionsInViews = remember(data.sessions, appliedSessionIndexes) {
                val all = data.sessions
                if (appliedSessionIndexes == null) all
                else appliedSessionIndexes.sorted().mapNotNull { i -> all.getOrNull(i) }
            }
            // The height of IntrinsicSize.Min makes the four chips share the height of the tallest
            // one.
            AppCard(isDark, modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The weights 1 : 1.15 : 2.25 : 2.25 split the width so the two date chips get
                    // about twice the room of the count chips.
                    ReportStatChip(
                        label = t(TrKey.REPORT_STAT_SESSIONS),
                        value = sessionsInViews.size.toString(),
                        isDark = isDark,
                        modifier = Modifier.weight(1f)
                    )
                    // The counts are summed as Long so that totals across many sessions cannot
                    // overflow Int.
                    val measTotal = sessionsInViews.sumOf { it.measuresCount.toLong() }
                    ReportStatChip(
                        label = t(TrKey.REPORT_STAT_MEASURES),
                        value = measTotal.toString(),
                        isDark = isDark,
                        modifier = Modifier.weight(1.15f)
                    )
                    // This is the earliest start across the shown sessions. If every applied index
                    // was out of range, the list is empty, this is null, and an em dash appears.
                    val tStart = sessionsInViews.minOfOrNull { s -> s.startDateTime }
                    ReportStatChip(
                        label = t(TrKey.DATA_META_START),
                        value = tStart?.let { fullDateTimeString(it) } ?: "—",
                        isDark = isDark,
                        modifier = Modifier.weight(2.25f)
                    )
                    // This is the latest end across the shown sessions, not the end of the last
                    // session in list order.
                    val tEnd = sessionsInViews.maxOfOrNull { s -> s.endDateTime }
                    ReportStatChip(
                        label = t(TrKey.DATA_META_END),
                        value = tEnd?.let { fullDateTimeString(it) } ?: "—",
                        isDark = isDark,
                        modifier = Modifier.weight(2.25f)
                    )
                }
            }

            // The positions in this list are the tab indexes used by the when below and by the
            // violations focus request (3).
            val tabs = listOf(
                t(TrKey.REPORT_TAB_STATISTICS),
                t(TrKey.REPORT_TAB_CHART),
                t(TrKey.REPORT_TAB_DATA_TABLE),
                t(TrKey.REPORT_TAB_VIOLATIONS),
                t(TrKey.REPORT_TAB_SESSIONS)
            )
            // These are remembered inside this branch, so they reset, for example to tab 0,
            // whenever a load or missing data removes the branch from composition.
            var selectedTab by remember { mutableStateOf(0) }
            var renderedTab by remember { mutableStateOf<Int?>(null) }
            var tabMenuExpanded by remember { mutableStateOf(false) }
            val focusReportViolations by manager.hazard.reportFocusViolationsTab.collectAsState()
            // An external request to open the violations tab selects index 3, turns violation
            // inclusion on, and then consumes the request. The effect runs again only when the
            // flag value changes.
            LaunchedEffect(focusReportViolations) {
                if (focusReportViolations) {
                    selectedTab = 3
                    onIncludeViolationsChange(true)
                    manager.hazard.consumeReportViolationsTabFocus()
                }
            }
            // Clear the rendered tab and yield once so the skeleton shows before the new tab is composed.
            LaunchedEffect(selectedTab, isComputingRows) {
                // While rows are being computed, nothing is rendered. When computation finishes,
                // the key changes and this effect restarts to render the selected tab.
                if (isComputingRows) {
                    renderedTab = null
                    return@LaunchedEffect
                }
                renderedTab = null
                yield()
                // If the tab changes again during the yield, this coroutine is cancelled and
                // restarted with the new key, so only the latest selection is ever assigned.
                renderedTab = selectedTab
            }
            AppCard(isDark, modifier = Modifier.fillMaxWidth().weight(1f)) {
                // The setters are remembered without keys so ReportTabStrip receives the same
                // lambda instances on every recomposition.
                val onSelectTab = remember { { idx: Int -> selectedTab = idx } }
                val onSetExpanded = remember { { e: Boolean -> tabMenuExpanded = e } }
                ReportTabStrip(
                    tabs = tabs,
                    selectedTab = selectedTab,
                    onTabSelected = onSelectTab,
                    isDark = isDark,
                    menuExpanded = tabMenuExpanded,
                    onMenuExpandedChange = onSetExpanded
                )
                Spacer(Modifier.height(10.dp))
                // The inequality check covers the frame right after a tab click, before the effect
                // has cleared renderedTab. Without it, the old tab could briefly be composed under
                // the new selection.
                if (isComputingRows || renderedTab == null || renderedTab != selectedTab) {
                    ContentLoadingSkeleton(isDark, modifier = Modifier.fillMaxSize())
                } else {
                    // Dispatch uses renderedTab, not selectedTab. Any index outside 0–4 renders
                    // nothing.
                    when (renderedTab) {
                        0 -> ReportStatisticsView(
                            data = data,
                            cachedRows = cachedRows,
                            sessionsInReport = sessionsInViews,
                            appliedChannelFilters = appliedChannelFilters,
                            appliedChannelSelected = appliedChannelSelected,
                            channelRawIndexes = channelRawIndexes,
                            appliedSessionIndexes = appliedSessionIndexes,
                            appliedTimeFilterEnabled = appliedTimeFilterEnabled,
                            appliedTimeFrom = appliedTimeFrom,
                            appliedTimeTo = appliedTimeTo,
                            device = uiDevice,
                            appLang = appLang,
                            isDark = isDark,
                            modifier = Modifier.fillMaxSize()
                        )
                        1 -> ReportChartTabView(
                            data = data,
                            cachedRows = cachedRows,
                            appliedChannelFilters = appliedChannelFilters,
                            appliedChannelSelected = appliedChannelSelected,
                            channelRawIndexes = channelRawIndexes,
                            appLang = appLang,
                            isDark = isDark,
                            modifier = Modifier.fillMaxSize()
                        )
                        2 -> {
                            // The lambda is rebuilt when the sort state changes, so each header
                            // click toggles from the latest state and passes the result up instead
                            // of storing it here.
                            val onTableSort = remember(onReportTableSortStateChange, reportTableSortState) {
                                { columnKey: String ->
                                    onReportTableSortStateChange(
                                        toggleReportTableSort(reportTableSortState, columnKey)
                                    )
                                }
                            }
                            ReportDataTableTabView(
                                data = data,
                                cachedRows = cachedRows,
                                appliedChannelFilters = appliedChannelFilters,
                                appliedChannelSelected = appliedChannelSelected,
                                channelRawIndexes = channelRawIndexes,
                                reportTableSortState = reportTableSortState,
                                onToggleSort = onTableSort,
                                isDark = isDark,
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                        // The violations view reuses the precomputed rows and receives the same
                        // applied filters, session set and time range as the other tabs.
                        3 -> ReportViolationsView(
                            data = data,
                            isDark = isDark,
                            filters = appliedChannelFilters,
                            channelSelected = appliedChannelSelected,
                            selectedSessionIndexes = appliedSessionIndexes,
                            timeFilterEnabled = appliedTimeFilterEnabled,
                            timeFrom = appliedTimeFrom,
                            timeTo = appliedTimeTo,
                            precomputedRows = cachedRows,
                        )
                        // The sessions table receives the raw applied set (null means all), not
                        // the resolved sessionsInViews list.
                        4 -> ReportSessionsTable(data, isDark, true, appliedSessionIndexes)
                    }
                }
            }

            // The last exported file path, when the caller has one, is shown as a tinted banner
            // under the tabs. The background alpha drops to 0.12 in dark mode.
            if (lastFilePath != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(DS.blue100.copy(alpha = if (isDark) 0.12f else 1f), Radius.chipShape)
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Icon(
                        painterResource(Res.drawable.ic_nav_report),
                        null,
                        modifier = Modifier.size(16.dp),
                        tint = DS.blue600
                    )
                    Text(lastFilePath, style = MaterialTheme.typography.labelSmall, color = if (isDark) DS.blue400 else DS.blue600)
                }
            }
        } else {
            // This placeholder is shown when not loading and there is no data or the data has no
            // sessions. It prompts the user to load.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(DS.surface(isDark), Radius.cardShape)
                    .border(1.dp, DS.border(isDark), Radius.cardShape),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(t(TrKey.CHART_NO_DATA), style = MaterialTheme.typography.titleMedium, color = DS.textMuted(isDark))
                    Text(
                        t(TrKey.REPORT_NO_DATA_CLICK_LOAD),
                        style = MaterialTheme.typography.bodySmall,
                        color = DS.textMuted(isDark).copy(alpha = 0.6f)
                    )
                }
            }
        }
    }
}
