/*
 * Bundles everything a report screen reads and calls into one constructor-built object: device
 * gateway and loaded data, loading progress, document header text, channel and session filters,
 * time range, section toggles, export actions and table sort state. Most editable values come
 * paired with a callback taking the new value, so this object never changes its own fields and
 * whoever owns the real state must supply a fresh instance. The exceptions are the
 * SnapshotStateList fields, which are held by reference and so can be edited in place. Separate
 * applied-prefixed fields sit beside the editable filter fields, and each holds its own value
 * rather than pointing at them.
 */
package com.garvimex.ui.report

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceGateway
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.LoadingProgress
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.DataRow
import com.garvimex.reports.ReportXlsFormat
import java.time.Instant

/**
 * Declared as a plain class, not a data class, so there is no generated equals, hashCode or copy,
 * and two instances with identical arguments still compare unequal. Nullable fields such as data,
 * appliedSessionIndexes, reportTableSortState, lastFilePath and deviceTime need a null check
 * before use.
 */
class ReportScreenUiState(
    val appLang: AppLanguage,
    val manager: DeviceGateway,
    val data: DeviceData?,
    val isLoading: Boolean,
    val loadingProg: LoadingProgress,
    val availableSessions: List<SessionInfo>,
    val channelRawIndexes: List<Int>,
    val docName: String,
    val onDocName: (String) -> Unit,
    val objName: String,
    val onObjName: (String) -> Unit,
    val orgName: String,
    val onOrgName: (String) -> Unit,
    val executor: String,
    val onExecutor: (String) -> Unit,
    val channels: List<DeviceChannel>,
    val channelFilters: SnapshotStateList<ChannelFilter>,
    val channelSelected: SnapshotStateList<Boolean>,
    val timeFilterEnabled: Boolean,
    val onTimeFilterEnabled: (Boolean) -> Unit,
    val timeFrom: String,
    val onTimeFrom: (String) -> Unit,
    val timeTo: String,
    val onTimeTo: (String) -> Unit,
    val reportAvailableTimeFrom: String,
    val reportAvailableTimeTo: String,
    val includeSummary: Boolean,
    val onIncludeSummary: (Boolean) -> Unit,
    val includeChart: Boolean,
    val onIncludeChart: (Boolean) -> Unit,
    val includeTable: Boolean,
    val onIncludeTable: (Boolean) -> Unit,
    val includeViolations: Boolean,
    val onIncludeViolations: (Boolean) -> Unit,
    val canShowDerivedHygro: Boolean,
    val dewPointInfo: String,
    val includeDerivedDewPoint: Boolean,
    val onIncludeDerivedDewPoint: (Boolean) -> Unit,
    val includeDerivedAbsoluteHumidity: Boolean,
    val onIncludeDerivedAbsoluteHumidity: (Boolean) -> Unit,
    val reportFilterSessionIndexes: SnapshotStateList<Int>,
    val reportStatus: String,
    val onReportStatus: (String) -> Unit,
    val exportPdf: () -> Unit,
    val exportHtml: () -> Unit,
    val exportCsv: () -> Unit,
    val exportXls: (ReportXlsFormat) -> Unit,
    val applyChannelFiltersFromDevice: () -> Unit,
    val onPickSessions: () -> Unit,
    val cachedRows: List<DataRow>,
    val isComputingRows: Boolean,
    val appliedChannelFilters: List<ChannelFilter>,
    val appliedChannelSelected: List<Boolean>,
    val appliedSessionIndexes: Set<Int>?,
    val appliedTimeFilterEnabled: Boolean,
    val appliedTimeFrom: String,
    val appliedTimeTo: String,
    val selectedSessionIndexes: SnapshotStateList<Int>,
    val showSessionPicker: Boolean,
    val onShowSessionPickerChange: (Boolean) -> Unit,
    val showReportFilterSessionPicker: Boolean,
    val onShowReportFilterSessionPickerChange: (Boolean) -> Unit,
    val reportTableSortState: ReportDataTableSortState?,
    val onReportTableSortStateChange: (ReportDataTableSortState?) -> Unit,
    val syncIntervalToReportSessions: () -> Unit,
    val onReportFilterConfirmLoad: (Set<Int>) -> Unit,
    val lastFilePath: String?,
    val deviceTime: Instant?
)
