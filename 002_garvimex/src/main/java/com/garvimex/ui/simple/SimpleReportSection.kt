/*
 * Renders the report card of the simplified screen and wires it to a ReportViewModel through the
 * shared report screen state. The card holds a settings button that opens
 * SimpleReportConfigDialog, a PDF button bound to sr.exportPdf, at most one hint explaining a
 * disabled export, and the current report status. A session picker, shown while the state flag is
 * set, edits the report filter indexes in place. Confirming the picker closes it, loads the chosen
 * sessions and then syncs the interval to them, in that order.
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
 * Блок отчёта в упрощённом режиме: кнопка «Настройка» и PDF-экспорт напрямую (без диалога Export).
 */
@Composable
fun SimpleReportSection(
    modifier: Modifier = Modifier,
) {
    val isDark = LocalThemeIsDark.current.value
    val deps = LocalAppDependencies.current
    val manager = deps.manager
    // Keyed on manager so the view model survives recomposition, and a new manager gets a new
    // instance.
    val reportVm = remember(manager) { ReportViewModel(manager) }

    // Polling starts once per view model instance. When the key changes or the section leaves
    // composition, onDispose disposes the old instance.
    DisposableEffect(reportVm) {
        reportVm.startDeviceTimePolling()
        onDispose { reportVm.dispose() }
    }

    val sr = rememberReportScreenState(reportVm, isModuleOpen = true)
    var showConfigDialog by remember { mutableStateOf(false) }

    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(DS.surface(isDark), Radius.cardShape)
                .border(1.dp, DS.border(isDark), Radius.cardShape)
                .padding(SimpleLayout.cardPadding),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            TextButton(
                onClick = { showConfigDialog = true },
                modifier = Modifier.wrapContentWidth(Alignment.Start),
                contentPadding = ButtonDefaults.TextButtonContentPadding,
            ) {
                Text(
                    text = t(TrKey.COMMON_SETTINGS),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Export needs loaded measurements and, when channels exist, at least one selected
            // flag among the first channels.size entries. The take ignores any extra flags: with 2
            // channels and flags [false, false, true], take(2) has no true value, so the button is
            // disabled.
            PrimaryButton(
                text = t(TrKey.SIMPLE_REPORT_PDF),
                onClick = sr.exportPdf,
                modifier = Modifier.simpleActionButton(),
                enabled = sr.data?.hasAnyLoadedMeasurements() == true &&
                    (sr.channels.isEmpty() || sr.channelSelected.take(sr.channels.size).any { it }),
            )
            // These branches mirror the enabled condition, so each disabled state shows exactly
            // one hint. Missing data takes precedence over the channel warning. When data is
            // loaded and no channels exist, export stays enabled and no hint appears.
            if (sr.data?.hasAnyLoadedMeasurements() != true) {
                Text(
                    t(TrKey.SIMPLE_REPORT_NEED_DATA),
                    color = DS.textMuted(isDark),
                    style = MaterialTheme.typography.bodySmall,
                )
            } else if (sr.channels.isNotEmpty() && sr.channelSelected.take(sr.channels.size).none { it }) {
                Text(
                    t(TrKey.REPORT_NO_CHANNEL_SELECTED),
                    color = DS.red600,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Status text is shown only while the state holds a non-empty message.
            if (sr.reportStatus.isNotEmpty()) {
                Text(
                    sr.reportStatus,
                    color = DS.textPrimary(isDark),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }

    if (showConfigDialog) {
        // hasHazard is false when there is no device or no device config.
        SimpleReportConfigDialog(
            reportState = sr,
            hasHazard = manager.device?.config?.hasHazard == true,
            onDismiss = { showConfigDialog = false },
        )
    }

    // Выбор сессий для фильтра отчёта.
    if (sr.showReportFilterSessionPicker) {
        // Falls back to the sessions in the loaded data when the available list is empty. The
        // filter indexes and onSelectAll refer to positions in whichever list is chosen here.
        val sessions = sr.availableSessions.ifEmpty { sr.data?.sessions ?: emptyList() }
        SessionPickerDialog(
            isDark = isDark,
            sessions = sessions,
            selectedIndexes = sr.reportFilterSessionIndexes.toSet(),
            title = t(TrKey.REPORT_DIALOG_FILTER_TITLE),
            emptyMessage = t(TrKey.DATA_SESSIONS_EMPTY),
            selectAllLabel = t(TrKey.DATA_SELECT_ALL),
            deselectLabel = t(TrKey.DATA_DESELECT),
            refreshLabel = t(TrKey.DATA_REFRESH_LIST),
            okLabel = t(TrKey.SETTINGS_CANCEL),
            confirmLabel = t(TrKey.COMMON_APPLY),
            selectedCountLabel = t(TrKey.DATA_SELECTED_COUNT, sr.reportFilterSessionIndexes.size),
            labelLines = { i, s -> sessionPickerRowLabelsLoc(i, s).first },
            subtitleForSession = { s ->
                val base = sessionPickerSubtitleLoc(s)
                val loaded = if (isCatalogSessionLoaded(s, sr.data)) {
                    // Each subtitle is suffixed with a loaded or not loaded marker, based on
                    // isCatalogSessionLoaded against the current report data.
                    t(TrKey.SIMPLE_SESSION_LOADED)
                } else {
                    t(TrKey.SIMPLE_SESSION_NOT_LOADED)
                }
                "$base · $loaded"
            },
            footerStyle = SessionPickerFooterStyle.LoadSelected,
            onToggle = { idx ->
                if (idx in sr.reportFilterSessionIndexes) {
                    // The filter index collection is mutated directly rather than replaced, so the
                    // picker reads the updated selection from the same object.
                    sr.reportFilterSessionIndexes.remove(idx)
                } else {
                    sr.reportFilterSessionIndexes.add(idx)
                }
            },
            onSelectAll = {
                sr.reportFilterSessionIndexes.clear()
                sr.reportFilterSessionIndexes.addAll(sessions.indices)
            },
            onDeselectAll = {
                sr.reportFilterSessionIndexes.clear()
            },
            onRefresh = { manager.instrument.getSessions(false, force = true) },
            onDismiss = { sr.onShowReportFilterSessionPickerChange(false) },
            onConfirm = {
                if (!sr.isLoading) {
                    // Skipped while a load is running, which matches confirmEnabled. The picker is
                    // closed first. toSet passes a separate set, so later toggles do not change
                    // the load request. Interval sync runs after the load has been requested.
                    sr.onShowReportFilterSessionPickerChange(false)
                    sr.onReportFilterConfirmLoad(sr.reportFilterSessionIndexes.toSet())
                    sr.syncIntervalToReportSessions()
                }
            },
            confirmEnabled = !sr.isLoading,
        )
    }
}
