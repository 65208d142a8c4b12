package com.garvimex.ui.report

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceGateway
import com.garvimex.device.DeviceType
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.LoadingProgress
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.DataRow
import com.garvimex.reports.ReportXlsFormat
import java.time.Instant

/**
 * Aggregated UI state for the report screen.
 */
class ReportScreenUiState(
    // ── Shared context ────────────────────────────────────────────────────────
    val appLang: AppLanguage,
    val manager: DeviceGateway,
    val deviceType: DeviceType,
    val data: DeviceData?,
    val isLoading: Boolean,
    val loadingProg: LoadingProgress,
    val availableSessions: List<SessionInfo>,
    /** Maps active-channel index → raw device channel index. */
    val channelRawIndexes: List<Int>,

    // ── Document form ─────────────────────────────────────────────────────────
    val docName: String,
    val onDocName: (String) -> Unit,
    val objName: String,
    val onObjName: (String) -> Unit,
    val orgName: String,
    val onOrgName: (String) -> Unit,
    val executor: String,
    val onExecutor: (String) -> Unit,

    // ── Editable filter state ─────────────────────────────────────────────────
    val channels: List<DeviceChannel>,
    val channelFilters: SnapshotStateList<ChannelFilter>,
    val channelSelected: SnapshotStateList<Boolean>,
    val timeFilterEnabled: Boolean,
    val onTimeFilterEnabled: (Boolean) -> Unit,
    val timeFrom: String,
    val onTimeFrom: (String) -> Unit,
    val timeTo: String,
    val onTimeTo: (String) -> Unit,
    /** Available device data range. */
    val reportAvailableTimeFrom: String,
    val reportAvailableTimeTo: String,
    val intervalError: TrKey?,

    // ── Template flags ────────────────────────────────────────────────────────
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
    /** Template flag: include Td derived channel in report. */
    val includeDerivedDewPoint: Boolean,
    val onIncludeDerivedDewPoint: (Boolean) -> Unit,
    /** Template flag: include AH derived channel in report. */
    val includeDerivedAbsoluteHumidity: Boolean,
    val onIncludeDerivedAbsoluteHumidity: (Boolean) -> Unit,

    // ── Session filter ────────────────────────────────────────────────────────
    /** Selection set edited in the session-picker dialog. */
    val reportFilterSessionIndexes: SnapshotStateList<Int>,

    // ── Export status ─────────────────────────────────────────────────────────
    val reportStatus: String,
    val onReportStatus: (String) -> Unit,

    // ── Actions ───────────────────────────────────────────────────────────────
    val exportPdf: () -> Unit,
    val exportHtml: () -> Unit,
    val exportCsv: () -> Unit,
    val exportXls: (ReportXlsFormat) -> Unit,
    val applyChannelFiltersFromDevice: () -> Unit,
    val onPickSessions: () -> Unit,

    // ── Cached export data snapshot ───────────────────────────────────────────
    /** Snapshot of filtered rows. */
    val cachedRows: List<DataRow>,
    /** True while [cachedRows] are being recomputed. */
    val isComputingRows: Boolean,

    // ── Applied filter snapshots ──────────────────────────────────────────────
    val appliedChannelFilters: List<ChannelFilter>,
    val appliedChannelSelected: List<Boolean>,
    val appliedSessionIndexes: Set<Int>?,
    val appliedTimeFilterEnabled: Boolean,
    val appliedTimeFrom: String,
    val appliedTimeTo: String,
    val selectedSessionIndexes: SnapshotStateList<Int>,

    // ── Dialog visibility / dialog results ────────────────────────────────────
    val showSessionPicker: Boolean,
    val onShowSessionPickerChange: (Boolean) -> Unit,
    val showReportFilterSessionPicker: Boolean,
    val onShowReportFilterSessionPickerChange: (Boolean) -> Unit,
    val reportTableSortState: ReportDataTableSortState?,
    val onReportTableSortStateChange: (ReportDataTableSortState?) -> Unit,
    val syncIntervalToReportSessions: () -> Unit,
    val onReportFilterConfirmLoad: (Set<Int>) -> Unit,

    // ── Display values ────────────────────────────────────────────────────────
    val lastFilePath: String?,
    val deviceTime: Instant?,
)
