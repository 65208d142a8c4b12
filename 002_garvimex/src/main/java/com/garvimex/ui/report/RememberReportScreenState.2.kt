/*
 * Builds and remembers the report screen state in Compose by combining view-model flows (data,
 * loading, sessions) and device gateway flows with locally remembered edit fields. Editable
 * filters (channel filters and selection, time range, session picks) are kept apart from their
 * "applied" copies. A key string built from every editable field reruns tryApplyReportFilters when
 * it changes, and a separate effect recomputes cachedRows from the applied copies through
 * collectRowsAsync. Effects keyed on the device serial and the loaded session count reset or prune
 * the selection state. Everything is returned positionally in one ReportScreenUiState, together
 * with setter lambdas and export callbacks.
 */
package com.garvimex.ui.report

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.garvimex.I18n
import com.garvimex.ReportViewModel
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.common.SimpleReportPrefs
import com.garvimex.device.DeviceGateway
import com.garvimex.device.DeviceHazardCodec
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.DataRow
import com.garvimex.reports.ReportSettings
import com.garvimex.reports.ReportXlsFormat
import com.garvimex.reports.collectRowsAsync
import com.garvimex.reports.detectDerivedHygroConfigFromChannels
import com.garvimex.reports.dewPointCalculationDescription
import com.garvimex.reports.formatReportIntervalInput

// Состояние экрана отчёта: фильтры каналов, выбор сессий, интервалы времени,
// кэш строк таблицы и обработчики экспорта.
@Composable
fun rememberReportScreenState(
    reportVm: ReportViewModel,
    manager: DeviceGateway,
    appLang: AppLanguage,
    loadSimpleReportPrefs: Boolean = false,
): ReportScreenUiState {
    var reportStatus by remember { mutableStateOf("") }
    var lastFilePath by remember { mutableStateOf<String?>(null) }
    val data by reportVm.dataFlow.collectAsState()
    val isLoading by reportVm.isLoadingState.collectAsState()
    val loadingProgress by reportVm.loadingProgress.collectAsState()
    val availableSessions by reportVm.sessionInfos.collectAsState()
    val trainingActive by manager.trainingDemoIsActive.collectAsState()
    val uiDevice by manager.ecl.uiDevice.collectAsState()
    // Null when no device is shown; used as a remember and effect key, so switching or losing the
    // device rebuilds the per-channel lists and reruns the reset effects.
    val deviceSerialForReset = uiDevice?.serialNumber

    val loadedSessionCount = data?.sessions?.size ?: 0

    // Reruns on the training flag, data or session count; the demo presentation is requested only
    // in training mode while there is no data or no session list.
    LaunchedEffect(trainingActive, data, availableSessions.size) {
        if (trainingActive &&
            (data == null || availableSessions.isEmpty())
        ) {
            manager.ensureTrainingDemoPresentation()
        }
    }

    val deviceType = data?.deviceType
    // Pairs of raw channel index and channel, with "T_bmp" dropped case-insensitively; the split
    // lists keep the same order, so channels[i] belongs to channelRawIndexes[i]. Without a device
    // type both are empty.
    val uiChannelEntries = deviceType
        ?.uiChannelEntries()
        ?.filter { (_, ch) -> !ch.chName.equals("T_bmp", ignoreCase = true) }
        ?: emptyList()
    val channels = uiChannelEntries.map { it.second }
    val channelRawIndexes = uiChannelEntries.map { it.first }

    // Keyed on language and prefs mode: a language change recreates the field, so without prefs
    // any edit is replaced by the translated default.
    var docName by remember(appLang, loadSimpleReportPrefs) {
        mutableStateOf(
            if (loadSimpleReportPrefs) {
                prefOrDefault(SimpleReportPrefs.docName(), TrKey.REPORT_DEFAULT_DOC_NAME)
            } else {
                I18n.string(appLang, TrKey.REPORT_DEFAULT_DOC_NAME)
            },
        )
    }
    var objName by remember(appLang, loadSimpleReportPrefs) {
        mutableStateOf(
            if (loadSimpleReportPrefs) {
                prefOrDefault(SimpleReportPrefs.objName(), TrKey.REPORT_DEFAULT_OBJECT_NAME)
            } else {
                I18n.string(appLang, TrKey.REPORT_DEFAULT_OBJECT_NAME)
            },
        )
    }
    var orgName by remember(appLang, loadSimpleReportPrefs) {
        mutableStateOf(
            if (loadSimpleReportPrefs) {
                prefOrDefault(SimpleReportPrefs.orgName(), TrKey.REPORT_DEFAULT_ORG_NAME)
            } else {
                I18n.string(appLang, TrKey.REPORT_DEFAULT_ORG_NAME)
            },
        )
    }
    // Unlike the other three fields there is no translated default; outside prefs mode it starts
    // empty.
    var executor by remember(appLang, loadSimpleReportPrefs) {
        mutableStateOf(if (loadSimpleReportPrefs) SimpleReportPrefs.executor() else "")
    }
    // The effect runs on entry and after each edit of any of the four fields, and every run saves
    // all four together; without prefs mode nothing is persisted.
    if (loadSimpleReportPrefs) {
        LaunchedEffect(docName, objName, orgName, executor) {
            SimpleReportPrefs.save(docName, objName, orgName, executor)
        }
    }

    // Recreated on a device or channel-count change, so the list size matches channels.size, with
    // every filter at its default and every channel selected.
    val channelFilters = remember(deviceSerialForReset, channels.size) {
        mutableStateListOf(*Array(channels.size) { ChannelFilter() })
    }
    val channelSelected = remember(deviceSerialForReset, channels.size) {
        mutableStateListOf(*Array(channels.size) { true })
    }

    var timeFilterEnabled by remember { mutableStateOf(false) }

    // Reset on every data change to the first session's start and the last session's end in list
    // order, or to an empty string when there are no sessions.
    var timeFrom by remember(data) {
        mutableStateOf(data?.sessions?.firstOrNull()?.startDateTime?.let(::formatReportIntervalInput) ?: "")
    }
    var timeTo by remember(data) {
        mutableStateOf(data?.sessions?.lastOrNull()?.endDateTime?.let(::formatReportIntervalInput) ?: "")
    }

    var includeSummary by remember { mutableStateOf(true) }
    var includeChart by remember { mutableStateOf(true) }
    var includeTable by remember { mutableStateOf(true) }
    var includeViolations by remember { mutableStateOf(true) }
    var includeDerivedDewPoint by remember { mutableStateOf(false) }
    var includeDerivedAbsoluteHumidity by remember { mutableStateOf(false) }
    // Detection uses all device channels, not the filtered list; a null result hides the derived
    // dew point and humidity options and leaves dewPointInfo empty.
    val reportDerivedHygroConfig = remember(data) {
        data?.let { detectDerivedHygroConfigFromChannels(it.deviceType.channels) }
    }
    val canShowDerivedHygro = reportDerivedHygroConfig != null
    val dewPointInfo = remember(reportDerivedHygroConfig, appLang) {
        reportDerivedHygroConfig?.let { dewPointCalculationDescription(it, appLang) } ?: ""
    }
    // Immutable snapshots, separate from the editable lists, so row recomputation follows only
    // what has been applied, not every keystroke.
    var appliedChannelFilters by remember(deviceSerialForReset, channels.size) {
        mutableStateOf<List<ChannelFilter>>(List(channels.size) { ChannelFilter() })
    }
    var appliedChannelSelected by remember(deviceSerialForReset, channels.size) {
        mutableStateOf<List<Boolean>>(List(channels.size) { true })
    }
    var appliedTimeFilterEnabled by remember { mutableStateOf(false) }
    // Seeded from the current timeFrom/timeTo when data changes; the effect further down
    // overwrites them again after syncing.
    var appliedTimeFrom by remember(data) { mutableStateOf(timeFrom) }
    var appliedTimeTo by remember(data) { mutableStateOf(timeTo) }

    val selectedSessionIndexes = remember { mutableStateListOf<Int>() }
    val reportFilterSessionIndexes = remember { mutableStateListOf<Int>() }
    // Null here is what reaches ReportSettings.sessionIndexes when no sessions are applied; the
    // pruning effect and the session setter both turn an empty set into null.
    var appliedSessionIndexes by remember { mutableStateOf<Set<Int>?>(null) }
    var showSessionPicker by remember { mutableStateOf(false) }
    var showReportFilterSessionPicker by remember { mutableStateOf(false) }
    var reportTableSortState by remember { mutableStateOf<ReportDataTableSortState?>(null) }

    // Сброс выбора сессий и фильтров при смене прибора.
    LaunchedEffect(deviceSerialForReset) {
        selectedSessionIndexes.clear()
        reportFilterSessionIndexes.clear()
        appliedSessionIndexes = null
        showSessionPicker = false
        showReportFilterSessionPicker = false
        timeFilterEnabled = false
        appliedTimeFilterEnabled = false
        // Also runs on first composition, when every value is still at its default.
        reportStatus = ""
    }

    // В учебном режиме по умолчанию выбираются все загруженные сессии.
    LaunchedEffect(trainingActive, loadedSessionCount, deviceSerialForReset) {
        // Only empty lists are filled, so a selection that already exists is kept; with 3 loaded
        // sessions an empty list becomes 0, 1, 2.
        if (trainingActive && loadedSessionCount > 0) {
            if (reportFilterSessionIndexes.isEmpty()) {
                reportFilterSessionIndexes.addAll(0 until loadedSessionCount)
            }
            if (selectedSessionIndexes.isEmpty()) {
                selectedSessionIndexes.addAll(0 until loadedSessionCount)
            }
        }
    }

    // Начальные фильтры каналов берутся из уставок, сохранённых в приборе.
    val deviceConfigHazard = uiDevice?.config?.hazardFlags
    // The hazard flags are a key, so a changed device configuration seeds the filters again.
    LaunchedEffect(deviceSerialForReset, loadedSessionCount, deviceConfigHazard) {
        val dev = uiDevice ?: return@LaunchedEffect
        if (!dev.supportsLegacyHazardExid() || uiChannelEntries.isEmpty()) return@LaunchedEffect
        val fromDevice = DeviceHazardCodec.toChannelFilters(dev.config, dev.type, uiChannelEntries)
        // If the device has no enabled filter, the current filters are left untouched.
        if (!fromDevice.any { it.enabled }) return@LaunchedEffect
        for (i in channelFilters.indices) {
            val f = fromDevice.getOrElse(i) { ChannelFilter() }
            // The loop covers only channelFilters' indices, so extra device entries are ignored
            // and missing ones become default filters; channels the user deselected get the device
            // limits but stay disabled.
            channelFilters[i] = if (channelSelected.getOrElse(i) { true }) f else f.copy(enabled = false)
        }
    }

    // Индексы сессий вне диапазона загруженных данных отбрасываются.
    LaunchedEffect(deviceSerialForReset, loadedSessionCount) {
        // Example: with 2 sessions, selected [0, 3] becomes [0], and an applied set {3} becomes
        // empty and then null.
        val n = loadedSessionCount
        val validRange = 0 until n
        // The list is rewritten only when it holds an invalid index, which avoids needless state
        // writes and recompositions.
        if (selectedSessionIndexes.any { it !in validRange }) {
            val keep = selectedSessionIndexes.filter { it in validRange }
            selectedSessionIndexes.clear()
            selectedSessionIndexes.addAll(keep)
        }
        if (reportFilterSessionIndexes.any { it !in validRange }) {
            val keepRf = reportFilterSessionIndexes.filter { it in validRange }
            reportFilterSessionIndexes.clear()
            reportFilterSessionIndexes.addAll(keepRf)
        }
        appliedSessionIndexes?.let { applied ->
            appliedSessionIndexes = applied.filter { it in validRange }.toSet().takeIf { it.isNotEmpty() }
        }
    }

    // A plain copy is used as the remember key, so editing the session list recomputes the range
    // sessions.
    val reportSessionSelection = reportFilterSessionIndexes.toList()
    val reportSessionsForRange = remember(data, reportSessionSelection) {
        val loadedSessions = data?.sessions.orEmpty()
        // An empty selection means all loaded sessions; ifEmpty also falls back to all when every
        // index is out of range, e.g. [5] with 2 sessions.
        if (reportSessionSelection.isEmpty()) {
            loadedSessions
        } else {
            reportSessionSelection.mapNotNull { idx ->
                loadedSessions.getOrNull(idx)
            }
        }.ifEmpty { loadedSessions }
    }

    // Minimum start and maximum end over the chosen sessions, so an unordered selection still
    // yields the full span; empty when there are no sessions.
    val reportAvailableTimeFrom = reportSessionsForRange
        .minByOrNull { it.startDateTime }
        ?.startDateTime
        ?.let(::formatReportIntervalInput)
        ?: ""
    val reportAvailableTimeTo = reportSessionsForRange
        .maxByOrNull { it.endDateTime }
        ?.endDateTime
        ?.let(::formatReportIntervalInput)
        ?: ""

    // The applied bounds are copied after syncIntervalToReportSessions, so they take whatever
    // timeFrom/timeTo hold once that call returns.
    LaunchedEffect(deviceSerialForReset, data) {
        syncIntervalToReportSessions()
        appliedTimeFrom = timeFrom
        appliedTimeTo = timeTo
    }

    // Ключ из всех редактируемых полей фильтра: любое изменение заново применяет фильтры.
    val reportFiltersAutoKey = buildString {
        // The record separator between fields keeps neighbouring values from running together, so
        // "1"+"23" and "12"+"3" give different keys.
        append(timeFilterEnabled).append('\u001e')
        append(timeFrom).append('\u001e').append(timeTo).append('\u001e')
        append(reportAvailableTimeFrom).append('\u001e').append(reportAvailableTimeTo).append('\u001e')
        for (i in channelFilters.indices) {
            val f = channelFilters[i]
            append(f.enabled).append('\u001e').append(f.minStr).append('\u001e').append(f.maxStr).append('\u001e')
        }
        for (i in channelSelected.indices) {
            append(channelSelected[i]).append('\u001e')
        }
        // The session indexes go last, comma-joined; reading the state lists here makes
        // composition track them.
        append(reportFilterSessionIndexes.joinToString(","))
    }
    // Runs on first composition and after any change of the key string.
    LaunchedEffect(reportFiltersAutoKey) {
        tryApplyReportFilters(true)
    }

    // Кэш DataRow: пересчитывается при изменении применённых фильтров/данных,
    // а не при каждой композиции.
    var cachedRows by remember { mutableStateOf<List<DataRow>>(emptyList()) }
    // True while collectRowsAsync runs, so the UI can show that rows are being computed.
    var isComputingRows by remember { mutableStateOf(false) }

    // Пересчёт cachedRows при изменении применённых фильтров или данных сессии,
    // а не при каждой композиции.
    val safeDataForEffect = data
    // Only applied values and data are keys; a key change during a run cancels that coroutine and
    // starts a new one.
    LaunchedEffect(
        safeDataForEffect,
        appliedChannelFilters,
        appliedChannelSelected,
        appliedTimeFilterEnabled,
        appliedTimeFrom,
        appliedTimeTo,
        appliedSessionIndexes,
    ) {
        // Without data the rows are cleared and no computation starts.
        if (safeDataForEffect == null) { cachedRows = emptyList(); return@LaunchedEffect }
        isComputingRows = true
        // The include* toggles are neither keys nor settings, so switching them never recomputes
        // rows.
        val baseSettings = ReportSettings(
            reportIntervalFilterEnabled = appliedTimeFilterEnabled,
            reportIntervalBottom = appliedTimeFrom,
            reportIntervalTop = appliedTimeTo,
            channelFilters = appliedChannelFilters,
            sessionIndexes = appliedSessionIndexes,
            deviceForHazardFlags = uiDevice,
            language = appLang,
        )
        cachedRows = collectRowsAsync(safeDataForEffect, baseSettings)
        isComputingRows = false
    }

    val deviceTime by manager.deviceTime.collectAsState()
    // Arguments are positional, so their order must match the ReportScreenUiState constructor;
    // swapping two entries of the same type would still compile.
    return ReportScreenUiState(
        appLang,
        manager,
        data,
        isLoading,
        loadingProgress,
        availableSessions,
        channelRawIndexes,
        docName,
        { docName = it },
        objName,
        { objName = it },
        orgName,
        { orgName = it },
        executor,
        { executor = it },
        channels,
        channelFilters,
        channelSelected,
        timeFilterEnabled,
        { enabled: Boolean ->
            timeFilterEnabled = enabled
            // Enabling resyncs the interval to the sessions; disabling keeps the typed bounds.
            if (enabled) syncIntervalToReportSessions()
        },
        timeFrom,
        { timeFrom = it },
        timeTo,
        { timeTo = it },
        reportAvailableTimeFrom,
        reportAvailableTimeTo,
        includeSummary,
        { includeSummary = it },
        includeChart,
        { includeChart = it },
        includeTable,
        { includeTable = it },
        includeViolations,
        { includeViolations = it },
        canShowDerivedHygro,
        dewPointInfo,
        includeDerivedDewPoint,
        { includeDerivedDewPoint = it },
        includeDerivedAbsoluteHumidity,
        { includeDerivedAbsoluteHumidity = it },
        reportFilterSessionIndexes,
        reportStatus,
        { reportStatus = it },
        { exportReport(ReportExportKind.Pdf, true) },
        { exportReport(ReportExportKind.Html, true) },
        { exportReport(ReportExportKind.Csv, false) },
        { format: ReportXlsFormat -> exportReport(ReportExportKind.Xls, false, format) },
        ::applyChannelFiltersFromDevice,
        { showReportFilterSessionPicker = true },
        cachedRows,
        isComputingRows,
        appliedChannelFilters,
        appliedChannelSelected,
        appliedSessionIndexes,
        appliedTimeFilterEnabled,
        appliedTimeFrom,
        appliedTimeTo,
        selectedSessionIndexes,
        showSessionPicker,
        { showSessionPicker = it },
        showReportFilterSessionPicker,
        { showReportFilterSessionPicker = it },
        reportTableSortState,
        { reportTableSortState = it },
        ::syncIntervalToReportSessions,
        { indexes: Set<Int> ->
            reportFilterSessionIndexes.clear()
            // Stored sorted and also applied at once as a set (empty gives null); the list change
            // alters the auto key, so tryApplyReportFilters runs as well.
            reportFilterSessionIndexes.addAll(indexes.sorted())
            appliedSessionIndexes = indexes.takeIf { it.isNotEmpty() }
        },
        lastFilePath,
        deviceTime,
    )
}
