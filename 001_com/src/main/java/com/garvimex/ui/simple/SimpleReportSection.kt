/*
 * Builds the simplified-mode report card and its dialogs. A ReportViewModel is tied to the app
 * manager, polls device time while this composable is shown, and is disposed when it leaves.
 * rememberReportScreenState wraps the view model in a state object. That object drives the PDF
 * button's enabled flag, a single hint or error line, the status text and the session filter
 * picker. The configure button opens SimpleReportConfigDialog through a local flag. The picker
 * opens from the state's showReportFilterSessionPicker flag and edits reportFilterSessionIndexes
 * in place. On confirm it closes and passes a copy of those indexes to onReportFilterConfirmLoad.
 */
package com.garvimex.ui.simple

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garvimex.LocalAppDependencies
import com.garvimex.ReportViewModel
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.device.data.isCatalogSessionLoaded
import com.garvimex.theme.DS
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius
import com.garvimex.ui.report.rememberReportScreenState
import com.garvimex.ui.sessions.SessionPickerDialog
import com.garvimex.ui.sessions.SessionPickerFooterStyle
import com.garvimex.ui.sessions.sessionPickerRowLabelsLoc
import com.garvimex.ui.sessions.sessionPickerSubtitleLoc

/**
 * Вертикальный столбец кнопок отчёта для упрощённого режима (PDF и статусы; параметры — в [SimpleReportConfigDialog]).
 */
@Composable
fun SimpleReportSection(modifier: Modifier = Modifier) {
    val isDark = LocalThemeIsDark.current.value
    val deps = LocalAppDependencies.current
    val manager = deps.manager
    // Keyed on manager, so a different manager yields a new view model; the DisposableEffect below
    // is keyed on that instance, so the old one is disposed and polling starts on the new one.
    val reportVm = remember(manager) { ReportViewModel(manager) }
    // Polling start and dispose are paired in one effect so every view model that starts polling
    // is also disposed.
    DisposableEffect(reportVm) {
        reportVm.startDeviceTimePolling()
        onDispose { reportVm.dispose() }
    }
    val reportForPdf = rememberReportScreenState(reportVm, loadSimpleReportPrefs = true)
    // Held here rather than in the report state, so it resets to closed whenever this composable
    // leaves composition.
    var configDialog by remember { mutableStateOf(false) }

    val d = reportForPdf.data
    val hasMeasurements = d != null && d.hasAnyLoadedMeasurements()
    val intErr = reportForPdf.intervalError
    // The PDF button is enabled only with loaded measurements, no interval error, and at least one
    // selected channel when channels exist. take(channels.size) ignores surplus flags: with 3
    // channels and flags [false, false, false, true], the count is 0 and the button is disabled.
    val hasSelectedRange = if (hasMeasurements && intErr == null) {
        val selCount = reportForPdf.channelSelected.take(reportForPdf.channels.size).count { it }
        // An empty channel list needs no channel selection, so the range counts as selected.
        if (reportForPdf.channels.isNotEmpty()) selCount > 0 else true
    } else false

    Column (modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(DS.surface(isDark), Radius.cardShape)
                    .border(1.dp, DS.border(isDark), Radius.cardShape)
                    .padding(SimpleLayout.cardPadding),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                TextButton(
                    onClick = { configDialog = true },
                    modifier = Modifier.wrapContentWidth(Alignment.Start),
                    contentPadding = ButtonDefaults.TextButtonContentPadding,
                ) { Text(t(TrKey.SIMPLE_REPORT_CONFIGURE)) }
                PrimaryButton(
                    text = t(TrKey.SIMPLE_REPORT_PDF),
                    onClick = reportForPdf.exportPdf,
                    modifier = Modifier.simpleActionButton(),
                    enabled = hasSelectedRange,
                )
                // Only the first matching message shows: missing data, then no channel selected,
                // then interval error. These are the same conditions that disable the PDF button.
                if (!hasMeasurements) {
                    Text(
                        t(TrKey.SIMPLE_REPORT_NEED_DATA),
                        style = MaterialTheme.typography.bodySmall,
                        color = DS.textMuted(isDark),
                    )
                } else if (reportForPdf.channels.isNotEmpty() && reportForPdf.channelSelected.take(reportForPdf.channels.size).none { it }) {
                    Text(
                        t(TrKey.REPORT_NO_CHANNEL_SELECTED),
                        style = MaterialTheme.typography.bodySmall,
                        color = DS.red600,
                    )
                } else if (intErr != null) {
                    Text(
                        t(intErr),
                        style = MaterialTheme.typography.bodySmall,
                        color = DS.red600,
                    )
                }
                // The status line is independent of the messages above and shows whenever the
                // state holds any text.
                if (reportForPdf.reportStatus.isNotEmpty()) {
                    Text(
                        text = reportForPdf.reportStatus,
                        style = MaterialTheme.typography.labelSmall,
                        color = DS.textPrimary(isDark),
                    )
                }
            }
    }

    if (configDialog) {
        // With no device or no config, hazard options are treated as absent.
        val hasHazard = deps.manager.device?.config?.hasHazard ?: false
        SimpleReportConfigDialog(
            state = reportForPdf,
            deviceHasHazard = hasHazard,
            onDismiss = { configDialog = false },
        )
    }

    if (reportForPdf.showReportFilterSessionPicker) {
        // When the state lists no available sessions, the picker falls back to the sessions inside
        // the loaded data, or shows an empty list.
        val fileSessions =
            reportForPdf.availableSessions.ifEmpty { reportForPdf.data?.sessions ?: emptyList() }
        // A Set snapshot for the dialog's selection; the callbacks below edit the underlying list,
        // not this set.
        val filterSet: Set<Int> = reportForPdf.reportFilterSessionIndexes.toSet()
        SessionPickerDialog(
            isDark = isDark,
            sessions = fileSessions,
            selectedIndexes = filterSet,
            title = t(TrKey.REPORT_DIALOG_FILTER_TITLE),
            emptyText = t(TrKey.DATA_SESSIONS_EMPTY),
            selectAllLabel = t(TrKey.DATA_SELECT_ALL),
            deselectLabel = t(TrKey.DATA_DESELECT),
            refreshLabel = t(TrKey.DATA_REFRESH_LIST),
            cancelLabel = t(TrKey.SETTINGS_CANCEL),
            confirmSelectedLabel = t(TrKey.COMMON_APPLY),
            selectedCountLabel = t(TrKey.DATA_SELECTED_COUNT, reportForPdf.reportFilterSessionIndexes.size),
            rowLabel = { idx, s -> sessionPickerRowLabelsLoc(idx, s).first },
            rowSubtitle = { s ->
                val base = sessionPickerSubtitleLoc(s)
                val done =
                    if (isCatalogSessionLoaded(s, reportForPdf.data)) {
                        // Each subtitle is the base subtitle plus a loaded or not-loaded marker,
                        // joined by a middle dot; isCatalogSessionLoaded compares the session
                        // against the currently loaded data.
                        t(TrKey.SIMPLE_SESSION_LOADED)
                    } else {
                        t(TrKey.SIMPLE_SESSION_NOT_LOADED)
                    }
                "$base \u00b7 $done"
            },
            footerStyle = SessionPickerFooterStyle.LoadSelected,
            onToggleSession = { i ->
                if (reportForPdf.reportFilterSessionIndexes.contains(i)) {
                    // The contains check keeps each index in the list at most once, so toggling
                    // adds or removes a single entry.
                    reportForPdf.reportFilterSessionIndexes.remove(i)
                } else {
                    reportForPdf.reportFilterSessionIndexes.add(i)
                }
            },
            onSelectAll = {
                reportForPdf.reportFilterSessionIndexes.clear()
                reportForPdf.reportFilterSessionIndexes.addAll(fileSessions.indices)
            },
            onDeselectAll = { reportForPdf.reportFilterSessionIndexes.clear() },
            onRefresh = {
                manager.instrument.getSessions(withData = false, forceRefresh = true)
            },
            onCancel = {
                reportForPdf.onShowReportFilterSessionPickerChange(false)
            },
            onConfirm = {
                if (!reportForPdf.isLoading) {
                    // Confirm does nothing while a load is running, matching canConfirm. The
                    // picker closes first, and then the load receives a copied set of indexes, so
                    // later edits to the list do not change this request.
                    reportForPdf.onShowReportFilterSessionPickerChange(false)
                    reportForPdf.onReportFilterConfirmLoad(reportForPdf.reportFilterSessionIndexes.toSet())
                }
            },
            canConfirm = !reportForPdf.isLoading,
        )
    }
}
