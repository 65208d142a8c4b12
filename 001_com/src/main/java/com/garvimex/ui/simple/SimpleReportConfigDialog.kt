/*
 * Shows a modal dialog for setting up a report in the simple screen. It passes each field and
 * callback of ReportScreenUiState straight into ReportPreparePanel, so edits go back through the
 * state's own callbacks. HTML, CSV and PDF export call the state's export lambdas directly. XLS
 * export instead sets a local flag that opens a format picker; choosing a format closes the picker
 * and calls state.exportXls with that format. The finish button closes the dialog and is disabled
 * while the state reports an interval error.
 */
package com.garvimex.ui.simple

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.garvimex.TrKey
import com.garvimex.LocalAppLanguage
import com.garvimex.device.displayChannelUnit
import com.garvimex.reports.ReportXlsFormat
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius
import com.garvimex.theme.localThemeIsDark
import com.garvimex.ui.report.ReportPreparePanel
import com.garvimex.ui.report.ReportScreenUiState
import com.garvimex.ui.report.ReportXlsFormatPickerDialog

/**
 * Конфигурация отчёта (SIMPLE) на основе `ReportPreparePanel`.
 *
 * Сводки «Стадии GMP» / «Озонирование» / «Рампа слива» здесь отключены.
 */
@Composable
fun SimpleReportConfigDialog(
    state: ReportScreenUiState,
    deviceHasHazard: Boolean,
    onDismiss: () -> Unit,
) {
    // The theme flag is read once here and used for the card's surface and border colors and for
    // the panel.
    val isDark = localThemeIsDark.current.value
    // The app language is used both for the channel unit labels and for the XLS format picker.
    val appLang = LocalAppLanguage.current
    // The scroll state is remembered so the panel keeps its scroll position across recompositions.
    val scroll = rememberScrollState()
    // This flag lives only in this composable, not in ReportScreenUiState. It starts false, the
    // panel's XLS action sets it true, and dismissing or choosing a format in the picker sets it
    // false.
    var showXlsFormatPicker by remember { mutableStateOf(false) }

    // A dismiss request from the dialog window calls the same onDismiss as the finish button.
    // Closing that way is therefore not blocked by intervalError.
    Dialog(onDismissRequest = onDismiss) {
        // BoxWithConstraints supplies maxHeight, the height left after the outer padding, which
        // the card below takes as its fixed height.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The card is kept between 480 and 720 dp wide and always takes the full available
            // height, whatever the panel's content size.
            Column(
                modifier = Modifier
                    .widthIn(min = 480.dp, max = 720.dp)
                    .height(maxHeight)
                    .background(DS.surface(isDark), Radius.dialogShape)
                    .border(1.dp, DS.border(isDark), Radius.dialogShape)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // weight(1f) gives this column the height left over after the button and the 12 dp
                // spacing. Its vertical scroll lets a long panel scroll while the finish button
                // stays at the bottom. Channel labels pair each channel name with a unit derived
                // from the device type and the raw index at the same position. When
                // channelRawIndexes has no entry there, the list position is used instead, so the
                // third channel with no raw index is looked up as index 2.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(scroll),
                ) {
                    // The panel has no summaries for GMP stages, ozonation or drain ramp, so the
                    // user cannot enable them here. The session total uses
                    // availableSessions when it is non-empty, else the loaded data's sessions,
                    // else 0. For example, with no available sessions and three in data it shows
                    // 3.
                    ReportPreparePanel(
                        isDark = isDark,
                        docName = state.docName,
                        onDocName = state.onDocName,
                        objName = state.objName,
                        onObjName = state.onObjName,
                        orgName = state.orgName,
                        onOrgName = state.onOrgName,
                        executor = state.executor,
                        onExecutor = state.onExecutor,
                        channels = state.channels.mapIndexed { i, ch ->
                            ch.chName to displayChannelUnit(
                                state.deviceType,
                                state.channelRawIndexes.getOrElse(i) { i },
                                appLang,
                            )
                        },
                        channelFilters = state.channelFilters,
                        channelSelected = state.channelSelected,
                        timeFilterEnabled = state.timeFilterEnabled,
                        onTimeFilterEnabled = state.onTimeFilterEnabled,
                        timeFrom = state.timeFrom,
                        onTimeFrom = state.onTimeFrom,
                        timeTo = state.timeTo,
                        onTimeTo = state.onTimeTo,
                        availableTimeFrom = state.reportAvailableTimeFrom,
                        availableTimeTo = state.reportAvailableTimeTo,
                        includeSummary = state.includeSummary,
                        onIncludeSummary = state.onIncludeSummary,
                        includeChart = state.includeChart,
                        onIncludeChart = state.onIncludeChart,
                        includeTable = state.includeTable,
                        onIncludeTable = state.onIncludeTable,
                        includeViolations = state.includeViolations,
                        onIncludeViolations = state.onIncludeViolations,
                        canShowDerivedHygro = state.canShowDerivedHygro,
                        dewPointInfo = state.dewPointInfo,
                        includeDerivedDewPoint = state.includeDerivedDewPoint,
                        onIncludeDerivedDewPoint = state.onIncludeDerivedDewPoint,
                        includeDerivedAbsoluteHumidity = state.includeDerivedAbsoluteHumidity,
                        onIncludeDerivedAbsoluteHumidity = state.onIncludeDerivedAbsoluteHumidity,
                        selectedSessionCount = state.reportFilterSessionIndexes.size,
                        totalSessionCount = state.availableSessions.size.takeIf { it > 0 }
                            ?: state.data?.sessions?.size ?: 0,
                        onPickSessions = state.onPickSessions,
                        status = state.reportStatus,
                        onGenerate = state.exportHtml,
                        onExportCsv = state.exportCsv,
                        onExportPdf = state.exportPdf,
                        onExportXls = { showXlsFormatPicker = true },
                        deviceHasHazard = deviceHasHazard,
                        onApplyFiltersFromDevice = state.applyChannelFiltersFromDevice,
                        onStatusMessage = state.onReportStatus,
                    )
                }
                // The button is enabled only while intervalError is null, so an invalid time
                // interval keeps the user on this screen unless they dismiss the dialog.
                PrimaryButton(
                    text = t(TrKey.SIMPLE_FINISH_REPORT_SETUP),
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = state.intervalError == null,
                )
            }
        }
    }

    // The picker sits outside the Dialog and shows whenever the flag is true. On selection the
    // flag is cleared first, so the picker closes, and then the XLS export starts with the chosen
    // format.
    ReportXlsFormatPickerDialog(
        visible = showXlsFormatPicker,
        onDismiss = { showXlsFormatPicker = false },
        onSelect = { fmt: ReportXlsFormat ->
            showXlsFormatPicker = false
            state.exportXls(fmt)
        },
        lang = appLang,
    )
}
