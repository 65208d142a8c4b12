// Same JVM facade class as DataScreenKt.kt.
@file:JvmName("DataScreenKt")
@file:JvmMultifileClass

package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.data.aggregateStatsForTableSessions
import com.garvimex.device.DeviceChannel
import com.garvimex.device.displayChannelUnit
import com.garvimex.reports.detectDerivedHygroConfig
import com.garvimex.reports.dewPointCalculationDescription
import com.garvimex.theme.AppCard
import com.garvimex.theme.AppDivider
import com.garvimex.theme.DS
import com.garvimex.theme.Dimens
import com.garvimex.theme.DsBottomSheet
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.DsToolbarToggleChip
import com.garvimex.theme.HoverInfoIcon
import com.garvimex.theme.InnerContainer
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton
import com.garvimex.ui.PlatformVerticalScrollbar
import com.garvimex.ui.data.DataMetaInfoRow
import com.garvimex.ui.data.EmptyDataCard
import com.garvimex.ui.data.SessionAnalysisPanel
import com.garvimex.ui.data.buildSessionsForTable
import com.garvimex.ui.data.reconcileDataTableSessionFilter
import com.garvimex.ui.onboarding.pro.ProOnboardingTarget
import com.garvimex.ui.onboarding.pro.proOnboardingTarget
import com.garvimex.ui.sessions.SessionPickerDialog
import com.garvimex.ui.sessions.SessionPickerFooterStyle
import com.garvimex.ui.sessions.sessionPickerRowLabelsLoc
import com.garvimex.ui.sessions.sessionPickerSubtitleLoc
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_clock
import norvonix.common.generated.resources.ic_measurements
import norvonix.common.generated.resources.ic_nav_settings
import norvonix.common.generated.resources.ic_speed
import norvonix.common.generated.resources.ic_thermostat
import norvonix.common.generated.resources.ic_timer
import norvonix.common.generated.resources.ic_water_drop
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.painterResource

/**
 * Renders the data screen from the view model's UI state and the device manager's session flows.
 * The holder passed in as retained keeps the dialog, sheet and popup flags, the load and table
 * selections, the sort state and the derived-column toggles, so they are read and written here
 * rather than in local remember slots. Depending on the state it shows a loading bar, an error
 * line, and either an empty card or the full view: a session picker dialog, an analysis sheet, a
 * header with actions and a settings popup, and the table card.
 */
@Composable
fun DataScreen(retained: DataNavigationRetained) {
    val vm = retained.viewModel
    val state by vm.uiState.collectAsState()
    val isDark = LocalThemeIsDark.current.value
    val appLang = LocalAppLanguage.current
    // Starts at 0L until the prefs flow emits. It is used only as a key of displayColumns, so a
    // change of display units rebuilds the column titles, which embed the unit text.
    val displayUnitsEpoch by DisplayUnitsPrefs.version.collectAsState(0L)
    val deviceGateway = LocalAppDependencies.current.manager
    // Kept as a State rather than unwrapped with by, so the table receives the State object and
    // reads the current thresholds itself.
    val chartViolationThresholds = deviceGateway.hazard.chartViolationThresholds.collectAsState()
    val sessionInfos by vm.deviceManager.sessions.sessionInfos.collectAsState()
    val lastSessionError by vm.deviceManager.sessions.lastSessionError.collectAsState()

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        // The bar sits above the content and does not replace it, so previously loaded data stays
        // visible while a reload runs.
        if (state.isLoading) {
            // In dark theme the light track colour is drawn at 15% alpha; in light theme it is
            // fully opaque.
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = DS.blue600,
                trackColor = DS.blue100.copy(alpha = if (isDark) 0.15f else 1f)
            )
        }
        // Shown whenever the session layer reports an error, whether or not any data is loaded.
        lastSessionError?.let { err ->
            // Record-limit / overwrite warnings are shown in amber instead of red
            val recordsLimit = err.contains("лимит", ignoreCase = true) ||
                err.contains("limit", ignoreCase = true) ||
                err.contains("перезапис", ignoreCase = true) ||
                err.contains("overwrite", ignoreCase = true)
            // Matching is case-insensitive on English and Russian substrings. For example, a
            // message containing "Limit" is drawn in the amber colour, while any other text uses
            // the theme red.
            Text(
                err,
                color = if (recordsLimit) Color(0xFFD97706) else DS.red600,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)
            )
        }
        val data = state.data
        // A null data object and a data object with no sessions are treated the same way.
        if (data == null || data.sessions.isEmpty()) {
            // The card's load action calls refreshData with no selection.
            EmptyDataCard(isDark, onLoad = { vm.refreshData() })
        } else {
            // Only raises the picker flag. The same lambda backs both the header's primary button
            // and the table's onOpenSessionPicker.
            val openSessionPicker = remember(retained, sessionInfos, data, vm) {
                {
                    retained.showSessionPicker = true
                }
            }
            // While the flag is set the dialog is composed. Its indexes refer to positions in
            // sessionInfos, the device's session catalog, not to positions in the loaded data.
            // Select all replaces the selection with every catalog index; for three sessions that
            // gives {0, 1, 2}. Refresh forces a new catalog read from the instrument.
            if (retained.showSessionPicker) {
                // On confirm, indexes that are no longer inside the catalog are dropped first. For
                // example, with {0, 5} selected and three catalog sessions, refreshData receives
                // {0}. If loading is already running, no refresh is requested, but the dialog
                // still closes.
                SessionPickerDialog(
                    isDark = isDark,
                    sessions = sessionInfos,
                    selectedIndexes = retained.selectedSessionIndexesForLoad.toSet(),
                    title = t(TrKey.DATA_DIALOG_SESSIONS_TITLE),
                    emptyText = t(TrKey.DATA_SESSIONS_EMPTY),
                    selectAllLabel = t(TrKey.DATA_SELECT_ALL),
                    deselectLabel = t(TrKey.DATA_DESELECT),
                    refreshLabel = t(TrKey.DATA_REFRESH_LIST),
                    cancelLabel = t(TrKey.SETTINGS_CANCEL),
                    confirmSelectedLabel = t(TrKey.SETTINGS_APPLY),
                    selectedCountLabel = t(TrKey.DATA_SELECTED_HINT, retained.selectedSessionIndexesForLoad.size),
                    rowLabel = { idx, s -> sessionPickerRowLabelsLoc(idx, s).first },
                    rowSubtitle = { s -> sessionPickerSubtitleLoc(s) },
                    footerStyle = SessionPickerFooterStyle.DataApply,
                    onToggleSession = { idx ->
                        if (idx in retained.selectedSessionIndexesForLoad) {
                            // Toggling works directly on the retained collection, so the selection
                            // outlives this dialog and is reused by the refresh button below.
                            retained.selectedSessionIndexesForLoad.remove(idx)
                        } else {
                            retained.selectedSessionIndexesForLoad.add(idx)
                        }
                    },
                    onSelectAll = {
                        retained.selectedSessionIndexesForLoad.clear()
                        retained.selectedSessionIndexesForLoad.addAll(sessionInfos.indices.toList())
                    },
                    onDeselectAll = {
                        retained.selectedSessionIndexesForLoad.clear()
                    },
                    onRefresh = {
                        vm.deviceManager.instrument.getSessions(false, forceRefresh = true)
                    },
                    onCancel = {
                        retained.showSessionPicker = false
                    },
                    onConfirm = {
                        if (!state.isLoading) {
                            // An empty selection passes null, which loads all sessions.
                            vm.refreshData(
                                retained.selectedSessionIndexesForLoad.filter { it in sessionInfos.indices }
                                    .toSet()
                                    .takeIf { it.isNotEmpty() }
                            )
                        }
                        retained.showSessionPicker = false
                    },
                    allowRefresh = true,
                    canConfirm = !state.isLoading,
                )
            }
            // The sheet is composed only while the flag is set. Dismissing it clears the flag,
            // which removes it from composition, so visible is always passed as true.
            if (retained.showSessionAnalysis) {
                // Falls back to the loaded sessions when the device catalog is empty, so the panel
                // and the subtitle count still have a list to work with.
                val runtimeSessions = sessionInfos.ifEmpty { data.sessions }
                // The same scroll state drives both the content column and the scrollbar, which
                // keeps the scrollbar in step with the content.
                val sessionAnalysisScroll = rememberScrollState()
                DsBottomSheet(
                    visible = true,
                    onDismiss = { retained.showSessionAnalysis = false },
                    title = t(TrKey.DATA_SESSION_ANALYSIS),
                    subtitle = t(TrKey.DATA_SESSION_ANALYSIS_SUBTITLE_FMT, runtimeSessions.size),
                    isDark = isDark,
                    closeContentDescription = t(TrKey.DATA_CLOSE),
                    footer = {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.End,
                        ) {
                            // Closes the sheet the same way as the sheet's own dismiss action.
                            SecondaryButton(t(TrKey.DATA_CLOSE), { retained.showSessionAnalysis = false }, isDark, modifier = Modifier.height(44.dp))
                        }
                    },
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .fillMaxHeight(),
                    ) {
                        // weight(1f) gives the column all width not taken by the scrollbar beside
                        // it.
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .verticalScroll(sessionAnalysisScroll)
                                .padding(end = 6.dp, bottom = 8.dp),
                        ) {
                            // Receives the full loaded data together with the catalog list chosen
                            // above.
                            SessionAnalysisPanel(
                                data = data,
                                catalogSessions = runtimeSessions,
                                isDark = isDark,
                            )
                        }
                        // Filled to the sheet height so the thumb travel matches the column's
                        // viewport.
                        PlatformVerticalScrollbar(
                            modifier = Modifier.fillMaxHeight(),
                            scrollState = sessionAnalysisScroll,
                        )
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
            val sessions = data.sessions
            val availableSessionInfos = sessionInfos
            // Re-runs whenever the loaded sessions, the catalog or the loading flag change. It
            // reconciles the table's session filter against both lists only once loading has
            // finished and sessions exist.
            LaunchedEffect(sessions, availableSessionInfos, state.isLoading) {
                if (!state.isLoading && data.sessions.isNotEmpty()) {
                    reconcileDataTableSessionFilter(retained, sessionInfos, data.sessions)
                }
            }
            // The key is a toList copy of the selected table indexes. A key holding the mutable
            // collection itself would always equal its own previous value, whereas the copy
            // compares by content, so adding or removing an index triggers a rebuild.
            val sessionsForTable = remember(data.sessions, retained.selectedTableSessionIndexes.toList()) {
                // Yields (index, session) pairs; the index is used in sessionsKey and the session
                // in hasMeasurementsFor and the stats.
                buildSessionsForTable(data.sessions, retained.selectedTableSessionIndexes)
            }
            // Passed to the table so it can tell apart sessions that are selected but whose
            // measurements are not loaded yet.
            val tableMeasurementsLoaded = remember(data, sessionsForTable) {
                data.hasMeasurementsFor(sessionsForTable.map { it.second })
            }
            // Each entry pairs a raw channel index with its channel, in UI order.
            val uiEntries = data.deviceType.uiChannelEntries()
            // Maps raw channel index to UI position. For example, entries [(2, a), (0, b)] give {2
            // → 0, 0 → 1}.
            val rawToUiIndex = remember(uiEntries) { uiEntries.mapIndexed { uiIdx, (rawIdx, _) -> rawIdx to uiIdx }.toMap() }
            // A null result means this channel set supports no derived hygrometric values. It then
            // disables the derived toggles, the derived columns and the popup's derived section.
            val derivedCfg = remember(uiEntries) { detectDerivedHygroConfig(uiEntries) }
            // When the device type or config changes, the derived toggles are forced off if no
            // config exists. Otherwise they are restored from the persisted prefs that the popup
            // checkboxes write.
            LaunchedEffect(data.deviceType, derivedCfg) {
                if (derivedCfg == null) {
                    retained.showDerivedDewPoint = false
                    retained.showDerivedAbsoluteHumidity = false
                } else {
                    retained.showDerivedDewPoint = DisplayUnitsPrefs.dataDerivedDewPointVisible()
                    retained.showDerivedAbsoluteHumidity = DisplayUnitsPrefs.dataDerivedAhVisible()
                }
            }

            // Copied into locals so they can serve as keys of the column remember below; the
            // builder itself reads the retained fields.
            val showDerivedDewPoint = retained.showDerivedDewPoint
            val showDerivedAbsoluteHumidity = retained.showDerivedAbsoluteHumidity
            // Recomputed when the channel list, either derived toggle, the language, the config,
            // the device type or the unit prefs epoch changes.
            val displayColumns = remember(
                uiEntries,
                showDerivedDewPoint,
                showDerivedAbsoluteHumidity,
                appLang,
                derivedCfg,
                data.deviceType,
                displayUnitsEpoch
            ) {
                // Channel columns come first in UI order, then dew point, then absolute humidity.
                // With raw channels 0 and 1 and both toggles on, the keys are ch:0, ch:1,
                // derived:td and derived:ah.
                buildList {
                    uiEntries.forEach { (rawIdx, ch) ->
                        add(
                            DisplayColumn(
                                key = "ch:$rawIdx",
                                title = "${ch.chName} (${displayChannelUnit(data.deviceType, rawIdx, appLang)})",
                                rawIdx = rawIdx,
                            )
                        )
                    }
                    // A derived column requires both a detected config and its toggle.
                    if (derivedCfg != null && retained.showDerivedDewPoint) {
                        add(
                            DisplayColumn(
                                key = "derived:td",
                                title = I18n.string(appLang, TrKey.REPORT_EXPORT_DERIVED_TD_SHORT),
                                isDerived = true,
                                derivedKind = "td",
                            )
                        )
                    }
                    if (derivedCfg != null && retained.showDerivedAbsoluteHumidity) {
                        add(
                            DisplayColumn(
                                key = "derived:ah",
                                title = I18n.string(appLang, TrKey.REPORT_EXPORT_DERIVED_AH_SHORT),
                                isDerived = true,
                                derivedKind = "ah",
                            )
                        )
                    }
                }
            }
            // Encodes index, measure count, and start and end epoch seconds per session. Two
            // sessions could give "0:100:50:90|2:40:95:120". A count or time-bound change then
            // triggers a row rebuild even when the list object is the same.
            val sessionsKey = remember(sessionsForTable) {
                sessionsForTable.joinToString("|") { (idx, s) -> "$idx:${s.measuresCount}:${s.startDateTime.epochSecond}:${s.endDateTime.epochSecond}" }
            }
            // For example "ch:0|ch:1|derived:td"; toggling a derived column changes this key.
            val displayColumnsKey = remember(displayColumns) { displayColumns.joinToString("|") { it.key } }
            // Null when the table is unsorted, otherwise for example "temp:true". A direction flip
            // alone therefore changes the key.
            val tableSortSignature = retained.tableSortState?.let { "${it.key}:${it.ascending}" }
            // Rows are built off the main thread, and the keys are string signatures rather than
            // the lists themselves. A rebuild happens only when the data object, the session index,
            // count or time bounds, the search query, the sort key or direction, or the column set
            // changes. The state starts as null, which the card below shows as "building".
            // produceState remembers its state without keys, so after the first build the previous
            // rows stay on screen while a rebuild runs.
            val rowsReady by produceState<List<TableRowRef>?>(
                null,
                data,
                sessionsKey,
                state.search,
                tableSortSignature,
                displayColumnsKey,
            ) {
                // Snapshot inputs before building rows off the main thread
                val sessionsSnapshot = sessionsForTable
                val columnsSnapshot = displayColumns
                val query = state.search
                val sort = retained.tableSortState
                val dataSnapshot = data
                // The result is assigned in one step, so the table swaps from the old rows to the
                // new ones at once. If a key changes mid-build, produceState cancels this
                // coroutine, and withContext then does not return the stale result.
                value = withContext(Dispatchers.Default) {
                    buildTableRows(
                        query = query,
                        sort = sort,
                        columnsSnapshot = columnsSnapshot,
                        sessionsSnapshot = sessionsSnapshot,
                        dataSnapshot = dataSnapshot,
                        derivedCfg = derivedCfg,
                    )
                }
            }
            // Computed on the composition thread. It may be null, in which case the popup below
            // omits the stats block.
            val tableStats = remember(data, sessionsForTable, appLang) { aggregateStatsForTableSessions(data, sessionsForTable, appLang) }
            // True only before the first build completes, because later rebuilds keep the previous
            // rows in the state.
            val tableBuilding = rowsReady == null
            val tableRows = rowsReady
            // Captured here because the onGloballyPositioned callback is not composable and cannot
            // read the composition local.
            val dataInfoSettingsDensity = LocalDensity.current
            Row(
                modifier = Modifier.fillMaxWidth().proOnboardingTarget(ProOnboardingTarget.DataSessions),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(t(TrKey.DATA_TITLE), color = DS.textPrimary(isDark), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.proOnboardingTarget(ProOnboardingTarget.DataActions)
                ) {
                    // An empty table selection means every loaded session is shown, so the label
                    // then reports the total instead of a selected count.
                    Text(
                        text = if (retained.selectedTableSessionIndexes.isEmpty()) {
                            t(TrKey.DATA_TABLE_ALL, data.sessions.size)
                        } else {
                            t(TrKey.DATA_TABLE_SELECTED, retained.selectedTableSessionIndexes.size, data.sessions.size)
                        },
                        color = DS.textMuted(isDark),
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(end = 4.dp)
                    )
                    // The Box anchors the popup to the chip, so the popup offset is relative to
                    // the chip's top-left corner.
                    Box {
                        // Stores the chip height plus 4dp in pixels as the popup's vertical
                        // offset. For example, a 40px chip at density 2 gives 40 + 8 = 48, so the
                        // popup opens just below the chip.
                        DsToolbarToggleChip(
                            selected = retained.showDataInfoSettings,
                            onClick = { retained.showDataInfoSettings = !retained.showDataInfoSettings },
                            isDark = isDark,
                            modifier = Modifier.onGloballyPositioned { coords ->
                                retained.dataInfoSettingsMenuY = coords.size.height + dataInfoSettingsDensity.run { 4.dp.roundToPx() }
                            },
                            icon = painterResource(Res.drawable.ic_nav_settings),
                            contentDescription = t(TrKey.DATA_DISPLAY_SETTINGS),
                        )
                        if (retained.showDataInfoSettings) {
                            // Focusable, so a dismiss request such as an outside tap or back
                            // clears the flag and closes the popup.
                            Popup(
                                alignment = Alignment.TopStart,
                                offset = IntOffset(
                                    x = 0,
                                    y = retained.dataInfoSettingsMenuY,
                                ),
                                onDismissRequest = { retained.showDataInfoSettings = false },
                                properties = PopupProperties(focusable = true),
                            ) {
                                // Width is kept between 320dp and 460dp regardless of content.
                                Column(
                                    modifier = Modifier
                                        .widthIn(min = 320.dp, max = 460.dp)
                                        .background(DS.surface(isDark), Radius.panelShape)
                                        .border(1.dp, DS.border(isDark), Radius.panelShape)
                                        .padding(horizontal = 14.dp, vertical = 12.dp),
                                    verticalArrangement = Arrangement.spacedBy(10.dp),
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    Text(
                                        text = t(TrKey.DATA_DISPLAY_SETTINGS),
                                        color = DS.textPrimary(isDark),
                                        style = MaterialTheme.typography.titleSmall,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                    // The derived toggles appear only when the channel set
                                    // supports them, matching the guard in the column builder.
                                    if (derivedCfg != null) {
                                        // Built for the current language and shown in the info
                                        // icon beside the dew point toggle.
                                        val tdCalcInfo = dewPointCalculationDescription(derivedCfg, appLang)
                                        Column(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(horizontal = 2.dp, vertical = 2.dp),
                                            verticalArrangement = Arrangement.spacedBy(4.dp),
                                            horizontalAlignment = Alignment.Start,
                                        ) {
                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                // Writes both the retained flag, which rebuilds the
                                                // columns now, and the persisted pref, which the
                                                // effect above restores on the next device or config
                                                // change.
                                                DsCheckbox(
                                                    checked = retained.showDerivedDewPoint,
                                                    onCheckedChange = {
                                                        retained.showDerivedDewPoint = it
                                                        DisplayUnitsPrefs.setDataDerivedDewPointVisible(it)
                                                    },
                                                    modifier = Modifier.size(18.dp),
                                                    isDark = isDark
                                                )
                                                Spacer(Modifier.width(6.dp))
                                                Text(t(TrKey.REPORT_DERIVED_TD_COL), color = DS.textPrimary(isDark), style = MaterialTheme.typography.labelSmall)
                                                Spacer(Modifier.width(4.dp))
                                                HoverInfoIcon(text = tdCalcInfo, isDark = isDark)
                                            }
                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                // Same pairing as the dew point toggle, for absolute
                                                // humidity.
                                                DsCheckbox(
                                                    checked = retained.showDerivedAbsoluteHumidity,
                                                    onCheckedChange = {
                                                        retained.showDerivedAbsoluteHumidity = it
                                                        DisplayUnitsPrefs.setDataDerivedAhVisible(it)
                                                    },
                                                    modifier = Modifier.size(18.dp),
                                                    isDark = isDark
                                                )
                                                Spacer(Modifier.width(6.dp))
                                                Text(t(TrKey.REPORT_DERIVED_AH_COL), color = DS.textPrimary(isDark), style = MaterialTheme.typography.labelSmall)
                                            }
                                        }
                                    }
                                    Column(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(horizontal = 2.dp, vertical = 2.dp),
                                        verticalArrangement = Arrangement.spacedBy(8.dp),
                                        horizontalAlignment = Alignment.Start,
                                    ) {
                                        // Repeats the header's session-count label inside the
                                        // popup.
                                        Text(
                                            text = if (retained.selectedTableSessionIndexes.isEmpty()) {
                                                t(TrKey.DATA_TABLE_ALL, data.sessions.size)
                                            } else {
                                                t(TrKey.DATA_TABLE_SELECTED, retained.selectedTableSessionIndexes.size, data.sessions.size)
                                            },
                                            color = DS.textMuted(isDark),
                                            style = MaterialTheme.typography.labelMedium,
                                            fontWeight = FontWeight.Medium,
                                        )
                                        // Shows start, end, total measures and interval for the
                                        // sessions now in the table, then per-channel ranges if
                                        // any exist.
                                        tableStats?.let { stats ->
                                            InnerContainer(
                                                isDark = isDark,
                                                modifier = Modifier.fillMaxWidth(),
                                                contentPadding = 8.dp,
                                            ) {
                                                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                                    DataMetaInfoRow(
                                                        icon = Res.drawable.ic_clock,
                                                        label = t(TrKey.DATA_META_START),
                                                        value = stats.startText,
                                                        isDark = isDark,
                                                    )
                                                    DataMetaInfoRow(
                                                        icon = Res.drawable.ic_clock,
                                                        label = t(TrKey.DATA_META_END),
                                                        value = stats.endText,
                                                        isDark = isDark,
                                                    )
                                                    DataMetaInfoRow(
                                                        icon = Res.drawable.ic_measurements,
                                                        label = t(TrKey.DATA_META_COUNT),
                                                        value = stats.totalMeasures.toString(),
                                                        isDark = isDark,
                                                    )
                                                    DataMetaInfoRow(
                                                        icon = Res.drawable.ic_timer,
                                                        label = t(TrKey.DATA_META_INTERVAL),
                                                        value = stats.periodLabel,
                                                        isDark = isDark,
                                                    )
                                                    if (stats.channelRanges.isNotEmpty()) {
                                                        AppDivider(isDark, modifier = Modifier.padding(vertical = 2.dp))
                                                        // Both pressure types share the speed icon; channel
                                                        // types without a mapping get the generic
                                                        // measurements icon.
                                                        stats.channelRanges.forEach { range ->
                                                            val icon = when (range.channelType) {
                                                                DeviceChannel.Type.TEMPERATURE -> Res.drawable.ic_thermostat
                                                                DeviceChannel.Type.WETNESS -> Res.drawable.ic_water_drop
                                                                DeviceChannel.Type.PRESSURE,
                                                                DeviceChannel.Type.PRESSURE_KGF -> Res.drawable.ic_speed
                                                                else -> Res.drawable.ic_measurements
                                                            }
                                                            DataMetaInfoRow(
                                                                icon = icon,
                                                                label = range.chName,
                                                                value = range.minMaxText,
                                                                isDark = isDark,
                                                            )
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Reloads the catalog and the loaded data using the current load selection. An
                    // empty set is passed as is, not as null.
                    SecondaryButton(
                        t(TrKey.DATA_REFRESH_LIST),
                        { vm.refreshSessionListAndLoadedData(retained.selectedSessionIndexesForLoad.toSet()) },
                        isDark,
                        enabled = !state.isLoading,
                    )
                    // Opens the analysis sheet even while loading is running.
                    SecondaryButton(t(TrKey.DATA_ANALYSIS), { retained.showSessionAnalysis = true }, isDark)
                    // Disabled while loading, so the picker cannot be opened mid-load from the
                    // header.
                    PrimaryButton(
                        t(TrKey.DATA_SELECT_SESSIONS),
                        openSessionPicker,
                        enabled = !state.isLoading,
                    )
                }
            }
            Spacer(Modifier.height(Dimens.sm))
            // weight(1f) lets the card take all column height left after the header, and the clip
            // keeps the table inside the rounded corners.
            AppCard(
                isDark,
                Modifier.fillMaxWidth().weight(1f).fillMaxHeight().clip(Radius.cardShape).proOnboardingTarget(ProOnboardingTarget.DataTable),
                0.dp,
            ) {
                // tableRows is null only until the first build finishes, which tableBuilding
                // mirrors. The other arguments carry the column set, the raw-to-UI map, the
                // thresholds State and the picker action for the table's own use.
                DataScreenTable(
                    data = data,
                    isDark = isDark,
                    retained = retained,
                    tableRows = tableRows,
                    tableMeasurementsLoaded = tableMeasurementsLoaded,
                    tableBuilding = tableBuilding,
                    displayColumns = displayColumns,
                    rawToUiIndex = rawToUiIndex,
                    chartViolationThresholds = chartViolationThresholds,
                    derivedCfg = derivedCfg,
                    onOpenSessionPicker = openSessionPicker,
                )
            }
        }
    }
}
