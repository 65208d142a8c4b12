/*
 * Shows a simplified data screen with four parts: a download button that opens a session picker, a
 * progress indicator while loading, a hint when no USB device is present, and a list of sessions
 * marked as loaded or not loaded. UI state comes from the retained view model. Loading flags and
 * the session catalog come from flows that are collected as Compose state. The picker's visibility
 * flag and the chosen session indexes live in the retained navigation object rather than in local
 * remember state. A click fills that selection and opens the picker. Confirming the picker either
 * narrows the table to sessions that are already loaded or asks the view model to reload data.
 */
package com.garvimex.ui.simple

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.DataNavigationRetained
import com.garvimex.LocalAppDependencies
import com.garvimex.common.fullDateTimeString
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.t
import com.garvimex.TrKey
import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.ui.data.tableFilterIfAlreadyLoaded
import com.garvimex.ui.sessions.SessionPickerDialog
import com.garvimex.ui.sessions.SessionPickerFooterStyle
import com.garvimex.ui.sessions.sessionPickerRowLabelsLoc
import com.garvimex.ui.sessions.sessionPickerSubtitleLoc

@Composable
fun SimpleDataSection(
    retained: DataNavigationRetained,
    modifier: Modifier = Modifier
) {
    val vm = retained.viewModel
    val isDark = LocalThemeIsDark.current.value
    val state by vm.uiState.collectAsState()
    val deps = LocalAppDependencies.current
    val manager = deps.manager
    // The device's session catalog. When it is empty, the list below falls back to the sessions
    // held in the already-loaded data.
    val availableSessions by vm.deviceManager.sessions.sessionInfos.collectAsState()
    val hasUsb = manager.device != null
    val isLoading by manager.isLoadingState.collectAsState()
    val loadingProg by manager.loadingProgress.collectAsState()

    // Simple download UI
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The label, the enabled flag and the guard inside onClick all depend on hasUsb and
        // isLoading, so a click during a download does nothing.
        PrimaryButton(
            text = if (isLoading) t(TrKey.SIMPLE_DOWNLOADING) else t(TrKey.SIMPLE_LOAD_SESSIONS),
            onClick = {
                if (hasUsb && !isLoading) {
                    // The selection is cleared before it is filled, so earlier picks never carry
                    // over. With three catalog sessions the picker opens with {0, 1, 2} selected.
                    // With an empty catalog it requests the session list without data and opens
                    // the picker with nothing selected.
                    retained.selectedSessionIndexesForLoad.clear()
                    if (availableSessions.isNotEmpty()) {
                        retained.selectedSessionIndexesForLoad.addAll(availableSessions.indices)
                    } else {
                        vm.deviceManager.instrument.getSessions(withData = false)
                    }
                    retained.showSessionPicker = true
                }
            },
            modifier = Modifier.simpleActionButton().simpleOnboardingTarget(SimpleOnboardingTarget.DownloadData),
            enabled = hasUsb && !isLoading
        )

        // The progress bar follows the manager's loadingProgress flow and disappears once
        // isLoadingState turns false.
        if (isLoading) {
            SimpleLoadingProgress(prog = loadingProg, isDark = isDark)
        }

        if (!hasUsb) Text(
                    text = t(TrKey.SIMPLE_DOWNLOAD_NO_USB),
                    style = MaterialTheme.typography.bodySmall,
                    color = DS.textMuted(isDark)
        )

        val data = state.data
        // The catalog takes priority. If both the catalog and the data are empty or null, the
        // empty hint is shown instead of a list.
        val displaySessions = if (availableSessions.isNotEmpty()) availableSessions else (data?.sessions ?: emptyList())
        if (displaySessions.isEmpty()) {
            Text(
                text = t(TrKey.SIMPLE_DATA_EMPTY_HINT),
                style = MaterialTheme.typography.bodySmall,
                color = DS.textMuted(isDark),
                modifier = Modifier.padding(top = 4.dp)
            )
        } else {
            // The index is only the position in displaySessions and is used for numbering. It is
            // not a device session index.
            displaySessions.forEachIndexed { index, session ->
                SimpleSessionListItem(
                    index = index,
                    session = session,
                    isLoaded = isCatalogSessionLoaded(session, data),
                    isDark = isDark
                )
            }
        }
    }

    if (retained.showSessionPicker) {
        // This is a snapshot passed to the dialog. The selected-count label below reads the live
        // list size instead.
        val selectedSessionIndexes = retained.selectedSessionIndexesForLoad.toSet()
        SessionPickerDialog(
            isDark = isDark,
            sessions = availableSessions,
            selectedIndexes = selectedSessionIndexes,
            title = t(TrKey.DATA_DIALOG_SESSIONS_TITLE),
            emptyText = t(TrKey.DATA_SESSIONS_EMPTY),
            selectAllLabel = t(TrKey.DATA_SELECT_ALL),
            deselectLabel = t(TrKey.DATA_DESELECT),
            refreshLabel = t(TrKey.DATA_REFRESH_LIST),
            cancelLabel = t(TrKey.SETTINGS_CANCEL),
            confirmSelectedLabel = t(TrKey.DATA_LOAD_SELECTED),
            selectedCountLabel = t(TrKey.DATA_SELECTED_HINT, retained.selectedSessionIndexesForLoad.size),
            rowLabel = { i, s -> sessionPickerRowLabelsLoc(i, s).first },
            rowSubtitle = { s -> sessionPickerSubtitleLoc(s) },
            footerStyle = SessionPickerFooterStyle.DataApply,
            onToggleSession = { i ->
                if (retained.selectedSessionIndexesForLoad.contains(i)) retained.selectedSessionIndexesForLoad.remove(i)
                else retained.selectedSessionIndexesForLoad.add(i)
            },
            onSelectAll = {
                retained.selectedSessionIndexesForLoad.clear()
                retained.selectedSessionIndexesForLoad.addAll(availableSessions.indices)
            },
            onDeselectAll = {
                retained.selectedSessionIndexesForLoad.clear()
            },
            onRefresh = {
                vm.deviceManager.instrument.getSessions(withData = false)
            },
            onCancel = { retained.showSessionPicker = false },
            onConfirm = {
                if (!state.isLoading) {
                    // The selection is copied before anything else changes, and every confirm
                    // resets the table session filter.
                    val selectedIndexes = retained.selectedSessionIndexesForLoad.toSet()
                    retained.showSessionPicker = false
                    retained.selectedTableSessionIndexes.clear()
                    val currentData = state.data
                    // An empty selection is passed as null rather than as an empty set.
                    if (selectedIndexes.isEmpty()) {
                        vm.refreshData(selectedSessionIndexes = null)
                    } else if (currentData != null) {
                        // If tableFilterIfAlreadyLoaded returns a set, those indexes become the
                        // table filter and no reload is requested. A null result falls through to
                        // refreshData with the chosen indexes.
                        val onlyTable = tableFilterIfAlreadyLoaded(selectedIndexes, availableSessions, currentData)
                        if (onlyTable != null) {
                            retained.selectedTableSessionIndexes.addAll(onlyTable)
                        } else {
                            vm.refreshData(selectedSessionIndexes = selectedIndexes)
                        }
                    } else {
                        // Nothing is loaded yet, so the selection is always sent to refreshData.
                        vm.refreshData(selectedSessionIndexes = selectedIndexes)
                    }
                }
            },
            canConfirm = !state.isLoading
        )
    }
}

/**
 * The call is fully qualified because an unqualified call here would resolve to this private
 * function itself and recurse.
 */
private fun isCatalogSessionLoaded(catalogSession: SessionInfo, data: DeviceData?): Boolean =
    com.garvimex.device.data.isCatalogSessionLoaded(catalogSession, data)

/**
 * Renders one session row: a numbered date range with the measure count, then a loaded or
 * not-loaded status line.
 */
@Composable
private fun SimpleSessionListItem(
    index: Int,
    session: SessionInfo,
    isLoaded: Boolean,
    isDark: Boolean
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The number is 1-based, so index 0 shows as "1. start — end (count)", where count is
        // measuresCount.
        Text(
            text = "${index + 1}. ${fullDateTimeString(session.startDateTime)} — ${fullDateTimeString(session.endDateTime)} (${session.measuresCount})",
            style = MaterialTheme.typography.bodySmall,
            color = DS.textPrimary(isDark)
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
                                    // A loaded session shows a green check mark and a label.
                                    // Otherwise only a muted not-loaded label appears.
                                    if (isLoaded) {
                                        Text("✓", style = MaterialTheme.typography.labelSmall, color = DS.green600, fontWeight = FontWeight.Bold)
                Text(
                    text = t(TrKey.SIMPLE_SESSION_LOADED),
                    style = MaterialTheme.typography.labelSmall,
                    color = DS.green600
                )
                                    } else {
                                        Text(
                        text = t(TrKey.SIMPLE_SESSION_NOT_LOADED),
                            style = MaterialTheme.typography.labelSmall,
                        color = DS.textMuted(isDark)
                    )
                }
            }
        }
}
