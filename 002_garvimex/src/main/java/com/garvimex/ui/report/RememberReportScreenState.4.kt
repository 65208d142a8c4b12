/*
 * Validates staged report filter inputs and exports reports built only from the "applied" copies
 * of those inputs. tryApplyReportFilters checks the time interval and, only on success, copies the
 * channel, time and session choices into the applied state holders. currentExportSettings reads
 * just those applied holders, so edits take effect in an export only after a successful apply.
 * exportReport checks channel selection and sessions, builds settings, runs the export, then
 * stores and opens the resulting file. All screen state travels as Compose State/MutableState
 * holders read and written through small get/set helpers.
 */
package com.garvimex.ui.report

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.garvimex.I18n
import com.garvimex.tryOpenExportedReport
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.DeviceChannel
import com.garvimex.device.data.DeviceData
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.DataRow
import com.garvimex.reports.parseReportIntervalInputStrict
import com.garvimex.reports.checkSessionsForReportExport
import com.garvimex.reports.ReportSettings
import com.garvimex.reports.ReportXlsFormat
import java.time.Instant

private fun requireDataForReportExport(
    dataDelegate: State<DeviceData>,
    appliedSessionIndexesDelegate: MutableState<Set<Int>?>,
    appLang_: AppLanguage,
    reportStatusDelegate: MutableState<String>,
    showReportFilterSessionPickerDelegate: MutableState<Boolean>,
): DeviceData? {
    // The session check runs against the applied session set, not the picker's current selection,
    // so unapplied picker changes do not affect it.
    val check = checkSessionsForReportExport(getData(dataDelegate), getAppliedSessionIndexes(appliedSessionIndexesDelegate))
    if (!check.ok) {
        // A failed check with no message key leaves the status as an empty string. The session
        // picker is then opened so the user can correct the choice, and null tells the caller to
        // stop.
        setReportStatus(reportStatusDelegate, check.messageKey?.let { I18n.string(appLang_, it) }.orEmpty())
        setShowReportFilterSessionPicker(showReportFilterSessionPickerDelegate, true)
        return null
    }
    return getData(dataDelegate)
}

/**
 * Возвращает true, если фильтры валидны и применены. При quiet=true ошибки не показываются,
 * при quiet=false — выводятся в reportStatus.
 */
private fun tryApplyReportFilters(
    appLang: AppLanguage,
    reportAvailableTimeFrom: String,
    reportAvailableTimeTo: String,
    channelFilters: SnapshotStateList<ChannelFilter>,
    channelSelected: SnapshotStateList<Boolean>,
    reportFilterSessionIndexes: SnapshotStateList<Int>,
    timeFilterEnabledDelegate: MutableState<Boolean>,
    timeFromDelegate: MutableState<String>,
    timeToDelegate: MutableState<String>,
    reportStatusDelegate: MutableState<String>,
    appliedChannelFiltersDelegate: MutableState<List<ChannelFilter>>,
    appliedChannelSelectedDelegate: MutableState<List<Boolean>?>,
    appliedTimeFilterEnabledDelegate: MutableState<Boolean>,
    appliedTimeFromDelegate: MutableState<String>,
    appliedTimeToDelegate: MutableState<String>,
    appliedSessionIndexesDelegate: MutableState<Set<Int>?>,
    quiet: Boolean = false,
): Boolean {
    // When the time filter is off, the interval is not checked at all and the function goes
    // straight to copying the staged values into applied state.
    if (getTimeFilterEnabled(timeFilterEnabledDelegate)) {
        val fromParsed = parseReportIntervalInputStrict(getTimeFrom(timeFromDelegate))
        val toParsed = parseReportIntervalInputStrict(getTimeTo(timeToDelegate))
        // Digit counting decides between silence and a format error. For example, a "from" field
        // with 10 digits counts as incomplete, so no message is shown even with quiet=false. Two
        // 14-digit fields that still fail strict parsing do report the format error.
        if (fromParsed == null || toParsed == null) {
            val fromDigits = getTimeFrom(timeFromDelegate).filter(Char::isDigit).length
            val toDigits = getTimeTo(timeToDelegate).filter(Char::isDigit).length
            // Поле считается «ещё не готово», если в нём меньше 14 цифр —
            // в этом случае ошибку формата не показываем.
            val incomplete = fromDigits < 14 || toDigits < 14
            if (!quiet && !incomplete) {
                setReportStatus(reportStatusDelegate, I18n.string(appLang, TrKey.REPORT_ERR_INTERVAL_FORMAT))
            }
            // Every false return leaves all applied holders untouched, so the previous applied
            // filters stay in effect.
            return false
        }
        // Only a strictly later start is rejected. Equal from and to values pass as a zero-length
        // interval.
        if (fromParsed > toParsed) {
            if (!quiet) setReportStatus(reportStatusDelegate, I18n.string(appLang, TrKey.REPORT_ERR_FROM_AFTER_TO))
            return false
        }
        val fromLimit = parseReportIntervalInputStrict(reportAvailableTimeFrom)
        val toLimit = parseReportIntervalInputStrict(reportAvailableTimeTo)
        // The range check needs both available limits to parse. If both limit strings are blank,
        // applying is refused silently. Any other mix, such as one limit unparsable or blank,
        // skips the range check and continues to apply.
        if (fromLimit != null && toLimit != null) {
            if (fromParsed < fromLimit || toParsed > toLimit) {
                if (!quiet) setReportStatus(reportStatusDelegate, I18n.string(appLang, TrKey.REPORT_ERR_INTERVAL_OUT_OF_RANGE))
                return false
            }
        } else if (reportAvailableTimeFrom.isBlank() && reportAvailableTimeTo.isBlank()) {
            // Доступный интервал ещё неизвестен — фильтр не применяем.
            return false
        }
    }
    // Each filter whose selection flag is false becomes a copy with enabled=false. A missing flag
    // counts as selected. For example, 3 filters with selection [true, false] keep filters 0 and 2
    // and disable filter 1.
    setAppliedChannelFilters(appliedChannelFiltersDelegate, channelFilters.mapIndexed { i, f ->
        if (channelSelected.getOrElse(i) { true }) f else f.copy(enabled = false)
    })
    // The raw selection list is also kept. currentExportSettings turns it into the report's
    // selected channel indexes.
    setAppliedChannelSelected(appliedChannelSelectedDelegate, channelSelected.toList())
    setAppliedTimeFilterEnabled(appliedTimeFilterEnabledDelegate, getTimeFilterEnabled(timeFilterEnabledDelegate))
    setAppliedTimeFrom(appliedTimeFromDelegate, getTimeFrom(timeFromDelegate))
    setAppliedTimeTo(appliedTimeToDelegate, getTimeTo(timeToDelegate))
    // Сессии применяются всегда; пустой выбор сохраняется как null
    val next = reportFilterSessionIndexes.toSet()
    // Sessions are applied on every successful call, even with the time filter off. An empty
    // selection is stored as null, not as an empty set.
    setAppliedSessionIndexes(appliedSessionIndexesDelegate, next.ifEmpty { null })
    // A successful apply clears any earlier error message from the status.
    setReportStatusValue(reportStatusDelegate, "")
    return true
}

/**
 * These accessors only read or write the holder's value. Writing a MutableState here notifies
 * Compose readers of that state.
 */
private fun getCachedRows(cachedRowsDelegate: MutableState<List<DataRow>>): List<DataRow> =
    cachedRowsDelegate.value

private fun setCachedRows(cachedRowsDelegate: MutableState<List<DataRow>>, list: List<DataRow>) {
    cachedRowsDelegate.value = list
}

private fun getIsComputingRows(isComputingRowsDelegate: MutableState<Boolean>): Boolean =
    isComputingRowsDelegate.value

private fun setIsComputingRows(isComputingRowsDelegate: MutableState<Boolean>, z: Boolean) {
    isComputingRowsDelegate.value = z
}

private fun getDeviceTime(deviceTimeDelegate: State<Instant>): Instant =
    deviceTimeDelegate.value

private fun currentExportSettings(
    channelRawIndexes: List<Int>,
    loadSimpleReportPrefs: Boolean,
    appLang: AppLanguage,
    appliedChannelSelectedDelegate: MutableState<List<Boolean>?>,
    docNameDelegate: MutableState<String>,
    objNameDelegate: MutableState<String>,
    orgNameDelegate: MutableState<String>,
    executorDelegate: MutableState<String>,
    appliedChannelFiltersDelegate: MutableState<List<ChannelFilter>>,
    appliedTimeFilterEnabledDelegate: MutableState<Boolean>,
    appliedTimeFromDelegate: MutableState<String>,
    appliedTimeToDelegate: MutableState<String>,
    includeSummaryDelegate: MutableState<Boolean>,
    includeChartDelegate: MutableState<Boolean>,
    includeTableDelegate: MutableState<Boolean>,
    includeViolationsDelegate: MutableState<Boolean>,
    includeDerivedDewPointDelegate: MutableState<Boolean>,
    includeDerivedAbsoluteHumidityDelegate: MutableState<Boolean>,
    appliedSessionIndexesDelegate: MutableState<Set<Int>?>,
    uiDeviceDelegate: State<Device>,
    useSectionChoices: Boolean = false,
): ReportSettings {
    // The channel list comes from the applied selection, not the live checkboxes, matching the
    // applied filters read below.
    val selectedEntityChannels = selectedRawChannelIndexes(getAppliedChannelSelected(appliedChannelSelectedDelegate), channelRawIndexes)
    return buildReportSettings(
        docName = getDocName(docNameDelegate),
        objectName = getObjName(objNameDelegate),
        orgName = getOrgName(orgNameDelegate),
        executor = getExecutor(executorDelegate),
        filters = getAppliedChannelFilters(appliedChannelFiltersDelegate),
        appliedTimeFilterEnabled = getAppliedTimeFilterEnabled(appliedTimeFilterEnabledDelegate),
        appliedTimeFrom = getAppliedTimeFrom(appliedTimeFromDelegate),
        appliedTimeTo = getAppliedTimeTo(appliedTimeToDelegate),
        includeSummary = if (useSectionChoices) getIncludeSummary(includeSummaryDelegate) else true,
        includeChart = if (useSectionChoices) getIncludeChart(includeChartDelegate) else true,
        includeTable = if (useSectionChoices) getIncludeTable(includeTableDelegate) else true,
        includeViolations = if (useSectionChoices) getIncludeViolations(includeViolationsDelegate) else true,
        includeDerivedDewPoint = if (loadSimpleReportPrefs) false else getIncludeDerivedDewPoint(includeDerivedDewPointDelegate),
        includeDerivedAbsoluteHumidity = if (loadSimpleReportPrefs) false else getIncludeDerivedAbsoluteHumidity(includeDerivedAbsoluteHumidityDelegate),
        selectedChannelIndexes = selectedEntityChannels,
        sessionFilterIndexes = getAppliedSessionIndexes(appliedSessionIndexesDelegate),
        deviceId = getUiDevice(uiDeviceDelegate),
        appLang = appLang,
    )
}

private fun exportReport(
    channels: List<DeviceChannel>,
    channelSelected: SnapshotStateList<Boolean>,
    appLang: AppLanguage,
    reportStatusDelegate: MutableState<String>,
    dataDelegate: State<DeviceData>,
    appliedSessionIndexesDelegate: MutableState<Set<Int>?>,
    showReportFilterSessionPickerDelegate: MutableState<Boolean>,
    channelRawIndexes: List<Int>,
    loadSimpleReportPrefs: Boolean,
    appliedChannelSelectedDelegate: MutableState<List<Boolean>?>,
    docNameDelegate: MutableState<String>,
    objNameDelegate: MutableState<String>,
    orgNameDelegate: MutableState<String>,
    executorDelegate: MutableState<String>,
    appliedChannelFiltersDelegate: MutableState<List<ChannelFilter>>,
    appliedTimeFilterEnabledDelegate: MutableState<Boolean>,
    appliedTimeFromDelegate: MutableState<String>,
    appliedTimeToDelegate: MutableState<String>,
    includeSummaryDelegate: MutableState<Boolean>,
    includeChartDelegate: MutableState<Boolean>,
    includeTableDelegate: MutableState<Boolean>,
    includeViolationsDelegate: MutableState<Boolean>,
    includeDerivedDewPointDelegate: MutableState<Boolean>,
    includeDerivedAbsoluteHumidityDelegate: MutableState<Boolean>,
    uiDeviceDelegate: State<Device>,
    lastFilePathDelegate: MutableState<String?>,
    kind: ReportExportKind,
    useSectionChoices: Boolean,
    xlsFormat: ReportXlsFormat = ReportXlsFormat.Modern,
) {
    // This guard reads the live channelSelected list, limited to the first channels.size flags. If
    // none of them is true, export stops with a status message. An empty channel list skips the
    // guard entirely.
    if (channels.isNotEmpty() && channelSelected.take(channels.size).none { it }) {
        setReportStatus(reportStatusDelegate, I18n.string(appLang, TrKey.REPORT_NO_CHANNEL_SELECTED))
        return
    }
    // A null result means the status and the session picker have already been set, so returning
    // here is enough.
    val activeData = requireDataForReportExport(
        dataDelegate,
        appliedSessionIndexesDelegate,
        appLang,
        reportStatusDelegate,
        showReportFilterSessionPickerDelegate,
    ) ?: return
    // Settings are built at call time from the applied holders. The document name and device are
    // also passed directly alongside them.
    val out = runReportExport(
        kind = kind,
        rawData = activeData,
        settings = currentExportSettings(
            channelRawIndexes,
            loadSimpleReportPrefs,
            appLang,
            appliedChannelSelectedDelegate,
            docNameDelegate,
            objNameDelegate,
            orgNameDelegate,
            executorDelegate,
            appliedChannelFiltersDelegate,
            appliedTimeFilterEnabledDelegate,
            appliedTimeFromDelegate,
            appliedTimeToDelegate,
            includeSummaryDelegate,
            includeChartDelegate,
            includeTableDelegate,
            includeViolationsDelegate,
            includeDerivedDewPointDelegate,
            includeDerivedAbsoluteHumidityDelegate,
            appliedSessionIndexesDelegate,
            uiDeviceDelegate,
            useSectionChoices,
        ),
        reportDocName = getDocName(docNameDelegate),
        uiDevice = getUiDevice(uiDeviceDelegate),
        appLang = appLang,
        xlsFormat = xlsFormat,
    )
    // The export's status text is shown whether or not a file was produced.
    setReportStatus(reportStatusDelegate, out.status)
    // Only a produced file updates lastFilePath with its absolute path, and only then is an
    // attempt made to open it. Without a file, the previous path is kept.
    out.file?.let { f ->
        setLastFilePath(lastFilePathDelegate, f.absolutePath)
        tryOpenExportedReport(f)
    }
}
