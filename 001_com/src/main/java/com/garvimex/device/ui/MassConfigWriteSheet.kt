/*
 * Compose UI for a mass configuration write, driven entirely by MassConfigWriteController.uiState.
 * The host reads that state and picks one of two sheets. The setup sheet collects a start index
 * and a count, previews the generated names from the form's base name, and asks for confirmation
 * before calling controller start with a snapshot of the form. The progress sheet lists per-device
 * results and offers buttons that call the controller's pause, resume, stop, resolveError and
 * dismiss. Local remembered state holds only the setup inputs, the confirm flag and the loaded
 * template name; everything else comes from the controller's state.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.garvimex.LocalAppDependencies
import com.garvimex.TrKey
import com.garvimex.common.UiMode
import com.garvimex.common.UiModePrefs
import com.garvimex.device.DeviceConfig
import com.garvimex.device.LoggerTemplate
import com.garvimex.device.masswrite.MassConfigDeviceNaming
import com.garvimex.device.masswrite.MassConfigDeviceStatus
import com.garvimex.device.masswrite.MassConfigErrorDecision
import com.garvimex.device.masswrite.MassConfigTemplateSnapshot
import com.garvimex.device.masswrite.MassConfigWriteController
import com.garvimex.device.masswrite.MassConfigWritePhase
import com.garvimex.device.masswrite.MassConfigWriteSession
import com.garvimex.device.masswrite.MassConfigWriteUiState
import com.garvimex.t
import com.garvimex.theme.AppDialogCard
import com.garvimex.theme.CompactSecondaryButton
import com.garvimex.theme.DS
import com.garvimex.theme.DialogButtonRow
import com.garvimex.theme.Dimens
import com.garvimex.theme.DsBottomSheet
import com.garvimex.theme.InnerContainer
import com.garvimex.theme.LabeledField
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton
import java.time.Instant

// Shows the progress sheet while a mass-configuration session exists, otherwise the setup sheet.
@Composable
fun MassConfigWriteSheetHost(isDark: Boolean) {
    // This gate runs before any state is collected. Outside PRO mode, or where desktop UI mode is
    // unsupported, nothing is drawn, even if the controller reports sheetVisible.
    if (!UiModePrefs.isDesktopUiModeSupported() || UiModePrefs.mode() != UiMode.PRO) return
    val manager = LocalAppDependencies.current.manager
    // Collecting the flow as state makes the host recompose on every controller emission, so the
    // chosen sheet follows the phase changes.
    val uiState by MassConfigWriteController.uiState.collectAsState()
    if (!uiState.sheetVisible) return

    // Done, Stopped and Failed count as having a session, so results stay visible after a run ends
    // until the user dismisses. If a session phase is present but session is null, control falls
    // to the setup branch instead.
    val hasSession = uiState.isActive || uiState.phase == MassConfigWritePhase.Done ||
        uiState.phase == MassConfigWritePhase.Stopped || uiState.phase == MassConfigWritePhase.Failed
    if (hasSession && uiState.session != null) {
        // The remember is keyed on the whole uiState, so the lambda is rebuilt with the current
        // isActive. Closing during an active run calls stop before dismiss; closing after the run
        // only dismisses.
        val onClose = remember(uiState) {
            {
                if (uiState.isActive) MassConfigWriteController.stop()
                MassConfigWriteController.dismiss()
            }
        }
        MassConfigProgressSheet(onDismiss = onClose, isDark = isDark)
    } else {
        // Without a setup form, the host draws nothing in the setup branch.
        val form = uiState.setupForm ?: return
        val onCancel = remember { { MassConfigWriteController.cancelSetup() } }
        // The remember is keyed on manager, so the start callback always passes the current
        // manager through to the controller.
        val onStart = remember(manager) {
            { base: String, startIdx: Int, count: Int, snap: MassConfigTemplateSnapshot ->
                MassConfigWriteController.start(
                    manager,
                    base,
                    startIdx,
                    count,
                    snap,
                )
            }
        }
        MassConfigSetupSheet(
            form,
            isDark,
            onCancel,
            onStart,
        )
    }
}

// Setup sheet for a mass configuration write: naming range, source label, and a confirmation
// dialog shown before the write starts.
@Composable
private fun MassConfigSetupSheet(
    form: DeviceConfigFormState,
    isDark: Boolean,
    onDismiss: () -> Unit,
    onStart: (String, Int, Int, MassConfigTemplateSnapshot) -> Unit,
) {

    // These states survive recomposition only while the sheet stays in composition. Reopening the
    // sheet restores the defaults "1" and "10" and clears any loaded template name.
    val showConfirm = remember { mutableStateOf(false) }
    val startIndexText = remember { mutableStateOf("1") }
    val countText = remember { mutableStateOf("10") }
    val loadedTemplateName = remember { mutableStateOf<String?>(null) }

    val baseName = form.name
    // Empty text falls back to 1. The field keeps only digits, up to four, so the parsed value is
    // at most 9999.
    val startIndex = startIndexText.value.toIntOrNull()?.coerceAtLeast(0) ?: 1
    // The count is clamped for the preview and for start. For example, "500" becomes 200, "0"
    // becomes 1, and empty text becomes 10. canStart still checks the raw text, so "0" or an empty
    // field leaves Start disabled even though the preview shows a count.
    val count = countText.value.toIntOrNull()?.coerceIn(1, 200) ?: 10
    // The preview uses the same clamped startIndex and count that are later handed to onStart, so
    // the names shown match the range that is written.
    val (previewFirst, previewLast) = MassConfigDeviceNaming.previewRange(baseName, startIndex, count)
    val willTruncate = MassConfigDeviceNaming.willTruncateBase(baseName, startIndex, count)

    // One Instant is read here and reused for the pending snapshot, the form's currentTime and the
    // confirm dialog's schedule error, so all three use the same clock reading.
    val scheduleNow = rememberScheduleTime(form.startType == DeviceConfig.StartType.TIME)
    val pendingTemplate = form.snapshot(scheduleNow)
    // Start is enabled only when all five checks hold: the base name has a non-space character,
    // the start text parses, the count text parses to at least 1, the form yields a snapshot, and
    // that snapshot's periodLow does not exceed the absolute custom-period maximum.
    val canStart =
        baseName.isNotBlank() &&
            startIndexText.value.toIntOrNull() != null &&
            countText.value.toIntOrNull()?.let { it >= 1 } == true &&
            pendingTemplate != null &&
            pendingTemplate.periodLow <= DeviceConfig.CUSTOM_PERIOD_ABSOLUTE_MAX_SECONDS

    // massConfigSetupSheetContent can set loadedTemplateName, which switches the label from form to template source.
    val templateName = loadedTemplateName.value
    val sourceLabel = if (templateName == null) {
        t(TrKey.MASS_CONFIG_SOURCE_FORM)
    } else {
        "${t(TrKey.MASS_CONFIG_SOURCE_TEMPLATE)}: $templateName"
    }

    DsBottomSheet(
        visible = true,
        onDismiss = onDismiss,
        title = t(TrKey.MASS_CONFIG_TITLE),
        subtitle = t(TrKey.MASS_CONFIG_SUBTITLE),
        isDark = isDark,
        maxWidth = 880.dp,
        maxHeightFraction = 0.92f,
        true,
        footer = { DialogButtons(onDismiss, isDark, canStart, showConfirm) },
    ) {
        // The content receives the MutableStates themselves. Edits made there write straight into
        // this composable's state, which recomputes the preview, willTruncate and canStart on the
        // next recomposition.
        massConfigSetupSheetContent(
            isDark = isDark,
            sourceLabel = sourceLabel,
            form = form,
            scheduleNow = scheduleNow,
            startIndexText = startIndexText,
            countText = countText,
            previewFirst = previewFirst,
            previewLast = previewLast,
            willTruncate = willTruncate,
            loadedTemplateName = loadedTemplateName,
        )
    }

    // DialogButtons sets showConfirm, and dismissing the dialog clears it. Nothing starts until
    // StartDialogButtons acts.
    if (showConfirm.value) {
        Dialog(onDismissRequest = { showConfirm.value = false }) {
            AppDialogCard(isDark = isDark) {
                Column(verticalArrangement = Arrangement.spacedBy(Dimens.sm)) {
                    Text(
                        text = t(TrKey.MASS_CONFIG_CONFIRM_TITLE),
                        color = DS.textPrimary(isDark),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth(), contentPadding = 10.dp) {
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(
                                text = t(TrKey.MASS_CONFIG_TIME_SYNC_BANNER),
                                color = DS.textPrimary(isDark),
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Text(
                                text = t(TrKey.MASS_CONFIG_WIPE_BANNER),
                                color = DS.dangerFg(isDark),
                                style = MaterialTheme.typography.bodySmall,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    Text(
                        text = t(TrKey.MASS_CONFIG_CONFIRM_QUESTION),
                        color = DS.textPrimary(isDark),
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The schedule error is evaluated at scheduleNow, the same instant used to
                    // build pendingTemplate for canStart.
                    ScheduleErrorText(form.scheduleError(now = scheduleNow), isDark)
                    DialogButtonRow {
                        StartDialogButtons(
                            isDark = isDark,
                            canStart = canStart,
                            form = form,
                            onStart = onStart,
                            baseName = baseName,
                            startIndex = startIndex,
                            count = count,
                            showConfirm = showConfirm,
                        )
                    }
                }
            }
        }
    }
}

// Shows nothing until the controller holds an active session.
@Composable
private fun MassConfigProgressSheet(onDismiss: () -> Unit, isDark: Boolean) {
    // This sheet collects the flow on its own and returns with no UI while the session is null.
    val uiState = MassConfigWriteController.uiState.collectAsState()
    val session = uiState.value.session ?: return
    // The subtitle shows successCount against targetCount. For example, 3 successes out of 10
    // targets passes "3" and "10" to the format key.
    val progressLabel =
        t(TrKey.MASS_CONFIG_PROGRESS_FMT, session.successCount.toString(), session.targetCount.toString())
    // Visible stays fixed at true; whether the sheet shows depends on the session, and dismissal
    // goes through dismissWhenIdle.
    DsBottomSheet(
        visible = true,
        onDismiss = { dismissWhenIdle(onDismiss, uiState) },
        title = t(TrKey.MASS_CONFIG_TITLE),
        subtitle = progressLabel,
        isDark = isDark,
        maxWidth = 900.dp,
        maxHeightFraction = 0.92f,
        footer = { MassConfigProgressSheetContent(isDark, uiState, onDismiss) },
    ) {
        // Two overloads share the name MassConfigProgressSheetContent. The footer call resolves to
        // the button overload, which takes isDark, the state and onDismiss. The body call resolves
        // to this ColumnScope overload, which takes the session and draws the detail text and the
        // results list.
        MassConfigProgressSheetContent(session, uiState, isDark)
    }
}

@Composable
private fun ResultHeader(isDark: Boolean) {
    // The column weights 0.9, 1.2 and 1.4 match those in ResultRow, so the header labels line up
    // with the row cells.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(t(TrKey.MASS_CONFIG_COL_SN), modifier = Modifier.weight(0.9f), color = DS.textMuted(isDark), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
        Text(t(TrKey.MASS_CONFIG_COL_NAME), modifier = Modifier.weight(1.2f), color = DS.textMuted(isDark), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
        Text(t(TrKey.MASS_CONFIG_COL_STATUS), modifier = Modifier.weight(1.4f), color = DS.textMuted(isDark), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun ResultRow(serial: Int?, name: String, status: MassConfigDeviceStatus, message: String, isDark: Boolean) {
    // Every MassConfigDeviceStatus value is mapped, so adding a new status requires a new branch
    // here.
    val statusText = when (status) {
        MassConfigDeviceStatus.Pending -> t(TrKey.MASS_CONFIG_STATUS_PENDING)
        MassConfigDeviceStatus.Writing -> t(TrKey.MASS_CONFIG_STATUS_WRITING)
        MassConfigDeviceStatus.Ok -> t(TrKey.MASS_CONFIG_STATUS_OK)
        MassConfigDeviceStatus.Skipped -> t(TrKey.MASS_CONFIG_STATUS_SKIPPED)
        MassConfigDeviceStatus.Error -> t(TrKey.MASS_CONFIG_STATUS_ERROR)
    }
    // Ok uses the theme's green shade, Error the danger colour and Writing the primary text
    // colour. Pending and Skipped fall to the muted colour.
    val statusColor = when (status) {
        MassConfigDeviceStatus.Ok -> if (isDark) DS.green400 else DS.green600
        MassConfigDeviceStatus.Error -> DS.dangerFg(isDark)
        MassConfigDeviceStatus.Writing -> DS.textPrimary(isDark)
        else -> DS.textMuted(isDark)
    }
    // Ok, Error and Writing rows get a tinted background, with a stronger alpha in dark theme.
    // Pending and Skipped use the plain surface.
    val rowBg = when (status) {
        MassConfigDeviceStatus.Ok -> if (isDark) DS.green600.copy(alpha = 0.14f) else DS.green600.copy(alpha = 0.08f)
        MassConfigDeviceStatus.Error -> DS.dangerFg(isDark).copy(alpha = if (isDark) 0.16f else 0.08f)
        MassConfigDeviceStatus.Writing -> DS.blue600.copy(alpha = if (isDark) 0.16f else 0.08f)
        else -> DS.surface(isDark)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(rowBg, Radius.chipShape)
            .border(1.dp, DS.border(isDark).copy(alpha = 0.55f), Radius.chipShape)
            .padding(horizontal = 8.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A device without a serial shows a dash in the first column.
        Text(
            text = serial?.toString() ?: "—",
            style = MaterialTheme.typography.bodySmall,
            color = DS.textPrimary(isDark),
            maxLines = 1,
            modifier = Modifier.weight(0.9f)
        )
        Text(
            text = name,
            style = MaterialTheme.typography.bodySmall,
            color = DS.textPrimary(isDark),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1.2f)
        )
        // The error message is only appended for failed devices
        Text(
            text = if (message.isNotBlank() && status == MassConfigDeviceStatus.Error) "$statusText: $message" else statusText,
            style = MaterialTheme.typography.bodySmall,
            color = statusColor,
            fontWeight = FontWeight.Medium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1.4f)
        )
    }
}

/**
 * Returns the current snapshot of the controller state held by the State wrapper.
 */
private fun massConfigWriteSheetHostState(uiDelegate: State<MassConfigWriteUiState>): MassConfigWriteUiState {
    return uiDelegate.value
}

/**
 * The confirm flag is cleared first, so the dialog closes even when nothing starts. A fresh
 * snapshot is taken with no time argument, not the pendingTemplate used for canStart. If that
 * snapshot is null, no start happens.
 */
private fun massConfigSetupSheetStart(canStart: Boolean, form: DeviceConfigFormState, showConfirm: MutableState<Boolean>, onStart: (String, Int, Int, MassConfigTemplateSnapshot) -> Unit, baseName: String, startIndex: Int, count: Int) {
    showConfirm.value = false
    if (canStart) {
        val snapshot = form.snapshot()
        if (snapshot != null) {
            // The base name is trimmed before starting, so "  Cold  " is sent as "Cold". canStart
            // has already required a non-space character, so the trimmed name is never empty.
            onStart(baseName.trim(), startIndex, count, snapshot)
        }
    }
}

@Composable
private fun RowScope.StartDialogButtons(
    isDark: Boolean,
    canStart: Boolean,
    form: DeviceConfigFormState,
    onStart: (String, Int, Int, MassConfigTemplateSnapshot) -> Unit,
    baseName: String,
    startIndex: Int,
    count: Int,
    showConfirm: MutableState<Boolean>,
) {
    // Cancel only hides the confirmation and keeps every setup value. The setup sheet stays open.
    SecondaryButton(
        text = t(TrKey.SETTINGS_CANCEL),
        onClick = { showConfirm.value = false },
        isDark = isDark,
        modifier = Modifier.weight(1f),
    )
    // canStart is read again here, so confirming is disabled if the form stops being valid while
    // the prompt is open.
    PrimaryButton(
        text = t(TrKey.MASS_CONFIG_CONFIRM_START),
        onClick = {
            massConfigSetupSheetStart(
                canStart = canStart,
                form = form,
                showConfirm = showConfirm,
                onStart = onStart,
                baseName = baseName,
                startIndex = startIndex,
                count = count,
            )
        },
        enabled = canStart,
        modifier = Modifier.weight(1f),
    )
}

@Composable
private fun DialogButtons(
    onDismiss: () -> Unit,
    isDark: Boolean,
    canStart: Boolean,
    showConfirm: MutableState<Boolean>,
) {
    // Close calls the host's onDismiss, which cancels setup. Start only opens the confirmation
    // dialog, so the write itself begins from StartDialogButtons.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
    ) {
        SecondaryButton(
            text = t(TrKey.MASS_CONFIG_CLOSE),
            onClick = onDismiss,
            isDark = isDark,
        )
        PrimaryButton(
            text = t(TrKey.MASS_CONFIG_START),
            onClick = { showConfirm.value = true },
            enabled = canStart,
        )
    }
}

@Composable
private fun ColumnScope.massConfigSetupSheetContent(
    isDark: Boolean,
    sourceLabel: String,
    form: DeviceConfigFormState,
    scheduleNow: Instant,
    startIndexText: MutableState<String>,
    countText: MutableState<String>,
    previewFirst: String,
    previewLast: String,
    willTruncate: Boolean,
    loadedTemplateName: MutableState<String?>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            text = t(TrKey.MASS_CONFIG_BATCH_HINT),
            style = MaterialTheme.typography.bodySmall,
            color = DS.textMuted(isDark)
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
            // Non-digits are dropped before truncation. For example, "12a5x" becomes "125", and at
            // most four digits are kept.
            LabeledField(
                label = t(TrKey.MASS_CONFIG_START_INDEX),
                value = startIndexText.value,
                onValueChange = { startIndexText.value = it.filter { ch -> ch.isDigit() }.take(4) },
                isDark = isDark,
                modifier = Modifier.weight(1f)
            )
            // The count field keeps up to three digits, so a value like 999 is still possible. The
            // count value above then clamps it to 200.
            LabeledField(
                label = t(TrKey.MASS_CONFIG_TARGET_COUNT),
                value = countText.value,
                onValueChange = { countText.value = it.filter { ch -> ch.isDigit() }.take(3) },
                isDark = isDark,
                modifier = Modifier.weight(1f)
            )
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    DS.blue600.copy(alpha = if (isDark) 0.14f else 0.08f),
                    Radius.chipShape
                )
                .border(1.dp, DS.blue600.copy(alpha = 0.28f), Radius.chipShape)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // The preview shows the first and last generated names for the clamped start and
            // count.
            Text(
                text = t(TrKey.MASS_CONFIG_PREVIEW_FMT, previewFirst, previewLast),
                style = MaterialTheme.typography.bodySmall,
                color = DS.textPrimary(isDark),
                fontWeight = FontWeight.SemiBold
            )
            // The warning appears when MassConfigDeviceNaming reports that the base name will be
            // shortened for this start index and count.
            if (willTruncate) {
                Text(
                    text = t(TrKey.MASS_CONFIG_TRUNCATE_WARN),
                    style = MaterialTheme.typography.labelSmall,
                    color = DS.dangerFg(isDark)
                )
            }
        }
        Text(
            text = "${t(TrKey.MASS_CONFIG_SUMMARY_SOURCE)}: $sourceLabel",
            style = MaterialTheme.typography.labelSmall,
            color = DS.textMuted(isDark)
        )
        // Loading a template file first replaces the form values with the template's snapshot,
        // then fills the schedule dates, then stores the file name. Storing the name switches the
        // source label from form to template.
        DeviceConfigForm(
            form = form,
            isDark = isDark,
            currentTime = scheduleNow,
            onLoadTemplateFile = { template: LoggerTemplate, fileName: String ->
                form.load(MassConfigTemplateSnapshot.fromLoggerTemplate(template))
                form.fillScheduleDates()
                loadedTemplateName.value = fileName
            },
            nameFieldLabel = TrKey.MASS_CONFIG_BASE_NAME
        )
    }
}

/**
 * Dismiss requests from the sheet itself are ignored while the run is active. The write can then
 * only end through Stop, or through the host's onClose path, which stops before dismissing.
 */
private fun dismissWhenIdle(
    onDismiss: () -> Unit,
    ui: State<MassConfigWriteUiState>
): Unit {
    if (ui.progressUiState().isActive) return
    onDismiss()
}

/**
 * Reads the current controller state. This keeps the check in dismissWhenIdle on the latest value
 * rather than one captured at composition.
 */
private fun State<MassConfigWriteUiState>.progressUiState(): MassConfigWriteUiState =
    value

@Composable
private fun MassConfigProgressSheetContent(
    isDark: Boolean,
    uiState: State<MassConfigWriteUiState>,
    onDismiss: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The error text and the Retry, Skip and Abort buttons appear only while the controller is
        // waiting for a decision and holds a pending error. Each button passes its decision to
        // resolveError.
        if (
            uiState.value.phase == MassConfigWritePhase.AwaitingDecision &&
            uiState.value.pendingError != null
        ) {
            Text(
                text = uiState.value.pendingError?.message.orEmpty(),
                style = MaterialTheme.typography.bodySmall,
                color = DS.dangerFg(isDark),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CompactSecondaryButton(
                    text = t(TrKey.MASS_CONFIG_RETRY),
                    onClick = { MassConfigWriteController.resolveError(MassConfigErrorDecision.Retry) },
                    isDark = isDark,
                )
                CompactSecondaryButton(
                    text = t(TrKey.MASS_CONFIG_SKIP),
                    onClick = { MassConfigWriteController.resolveError(MassConfigErrorDecision.Skip) },
                    isDark = isDark,
                )
                CompactSecondaryButton(
                    text = t(TrKey.MASS_CONFIG_ABORT),
                    onClick = { MassConfigWriteController.resolveError(MassConfigErrorDecision.Abort) },
                    isDark = isDark,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        ) {
            // Running and WaitingAttach offer Pause and Stop, and Paused offers Resume and Stop.
            // Any other phase, AwaitingDecision included, shows Finish, which runs the host's
            // onDismiss and so stops the run first if it is still active.
            when (uiState.value.phase) {
                MassConfigWritePhase.Running, MassConfigWritePhase.WaitingAttach -> {
                    SecondaryButton(
                        text = t(TrKey.MASS_CONFIG_PAUSE),
                        onClick = { MassConfigWriteController.pause() },
                        isDark = isDark,
                    )
                    SecondaryButton(
                        text = t(TrKey.MASS_CONFIG_STOP),
                        onClick = { MassConfigWriteController.stop() },
                        isDark = isDark,
                    )
                }

                MassConfigWritePhase.Paused -> {
                    PrimaryButton(text = t(TrKey.MASS_CONFIG_RESUME), onClick = { MassConfigWriteController.resume() })
                    SecondaryButton(
                        text = t(TrKey.MASS_CONFIG_STOP),
                        onClick = { MassConfigWriteController.stop() },
                        isDark = isDark,
                    )
                }

                else -> {
                    PrimaryButton(text = t(TrKey.MASS_CONFIG_FINISH), onClick = onDismiss)
                }
            }
        }
    }
}

// Content of the progress sheet: the current detail text, then a bordered panel
// with the results header and a scrollable list of device results, newest first.
@Composable
private fun ColumnScope.MassConfigProgressSheetContent(
    session: MassConfigWriteSession,
    ui: State<MassConfigWriteUiState>,
    isDark: Boolean,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The controller supplies currentDetail, and it is shown as-is above the results panel.
        Text(
            text = ui.value.currentDetail,
            color = DS.textPrimary(isDark),
            style = MaterialTheme.typography.bodyMedium,
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(DS.container(isDark), Radius.chipShape)
                .border(1.dp, DS.border(isDark), Radius.chipShape)
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            ResultHeader(isDark = isDark)
            // The list is capped at 300 dp and scrolls inside the sheet, so long batches do not
            // grow the sheet's height.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 300.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // asReversed draws the last entry of session.results at the top. Each row's fields
                // are passed directly to ResultRow.
                session.results.asReversed().forEach { row ->
                    ResultRow(
                        serial = row.serial,
                        name = row.assignedName,
                        status = row.status,
                        message = row.message,
                        isDark = isDark,
                    )
                }
            }
        }
    }
}
