/*
 * Renders a card for editing a recorder's configuration and writing it to the connected device.
 * DeviceConfigCard builds a DeviceConfigFormState from the device config and re-syncs it from the
 * live config whenever the presentation revision changes. The Save button calls proceedWithSave,
 * which checks mass-write state, clock skew, validation and interval change, any of which can stop
 * the save or open a confirmation dialog. When no check stops it, launchConfigSave runs the write
 * in a coroutine, then reports the result, records the settings and audits. The saving flag and
 * both dialog flags live in the composable and reach the helpers as getter and setter lambdas.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.garvimex.I18n
import com.garvimex.LocalAppDependencies
import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.common.UiMode
import com.garvimex.common.UiModePrefs
import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceGateway
import com.garvimex.device.LastConfigStore
import com.garvimex.device.masswrite.MassConfigTemplateSnapshot
import com.garvimex.device.masswrite.MassConfigWriteController
import com.garvimex.device.scheduleReferenceTime
import com.garvimex.pickSaveEclFile
import com.garvimex.t
import com.garvimex.theme.ActionToastController
import com.garvimex.theme.AppCard
import com.garvimex.theme.AppDialogCard
import com.garvimex.theme.DS
import com.garvimex.theme.Dimens
import com.garvimex.theme.DialogButtonRow
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton

import java.time.Duration
import java.time.Instant

import kotlinx.coroutines.launch

/**
 * Skew limit in seconds between the recorder clock and the PC clock. The comparison is strict, so
 * a skew of 120 s saves directly and a skew of 121 s opens the clock dialog.
 */
private const val RECORDER_PC_CLOCK_SKEW_WARN_SEC = 120L

@Composable
fun DeviceConfigCard(device: Device, isDark: Boolean) {
    val cfg = device.config
    val hasStartDelayFeature = device.hasStartDelayFeature()
    val m = LocalAppDependencies.current.manager
    val appLang = LocalAppLanguage.current

    val offlineDev = m.ecl.offlineDevice.collectAsState()
    // The card is read-only when no device is connected but an offline ECL device is loaded. In
    // that case the action buttons are hidden and schedule dates are not auto-filled.
    val isReadOnlyFromEcl = m.device == null && offlineDev.value != null

    val deviceTime               = m.deviceTime.collectAsState()
    val devicePresentationRevision = m.devicePresentationRevision.collectAsState()
    val isDeviceBusy             = m.isLoadingState.collectAsState()
    val configWriteInProgress    = m.instrument.configWriteInProgress.collectAsState()
    val massWriteUi              = MassConfigWriteController.uiState.collectAsState()
    val massWriteInProgress      = massWriteUi.value.isActive
    val isDesktopProMode         = UiModePrefs.isDesktopUiModeSupported() && UiModePrefs.mode() == UiMode.PRO

    // Re-reads the device clock whenever the connected serial number changes. deviceTime feeds the
    // schedule reference and the clock-skew check.
    LaunchedEffect(m.device?.serialNumber) {
        m.instrument.getDeviceTime()
    }

    // A fresh form is built only when the device or its config object changes. The name is clamped
    // so that it fits the device name limit from the start.
    val editor = remember(device, cfg) {
        DeviceConfigFormState(
            DeviceConfig.clampToDeviceNameLimit(cfg.name),
            MassConfigTemplateSnapshot.fromLiveConfig(cfg),
            hasStartDelayFeature
        )
    }
    // scheduleNow is the reference time that the interval dialog and the Save button pass to
    // scheduleError and timingValid. Its tracking is enabled only for an editable form with a TIME
    // start.
    val scheduleNow = rememberScheduleTime(
        enabled = !isReadOnlyFromEcl && editor.startType == DeviceConfig.StartType.TIME,
        deviceTime = deviceTime.value
    )
    // Source priority is the connected device's config, then the offline ECL config, then the
    // config passed in. Re-running on each revision overwrites unsaved edits with what the device
    // reports.
    LaunchedEffect(editor, devicePresentationRevision.value) {
        val liveCfg = m.device?.config ?: offlineDev.value?.config ?: cfg
        syncFieldsFromDeviceConfig(editor, isReadOnlyFromEcl, liveCfg)
    }

    // Not keyed on device, so the flag persists across recompositions. The dialog flags below are
    // keyed on device and reset when another device is shown.
    var isSavingConfig             by remember { mutableStateOf(false) }
    var intervalChangedConfirmPending by remember(device) { mutableStateOf(false) }
    var recorderClockSkewDialogPending by remember(device) { mutableStateOf(false) }
    // Writes run in the composition's scope. Leaving the card cancels them, and the finally block
    // in launchConfigSave still clears the saving flag.
    val saveScope                  = rememberCoroutineScope()

    // Shown by proceedWithSave when the recording interval differs from the stored one. Writing
    // from here confirms that sessions may be cleared.
    if (intervalChangedConfirmPending) {
        Dialog(onDismissRequest = { intervalChangedConfirmPending = false }) {
            AppDialogCard(isDark) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(Dimens.sm),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        t(TrKey.CONFIG_INTERVAL_CHANGED_TITLE),
                        color = DS.textPrimary(isDark),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        t(TrKey.CONFIG_INTERVAL_CHANGED_TEXT),
                        color = DS.textSub(isDark),
                        style = MaterialTheme.typography.bodySmall
                    )
                    ScheduleErrorText(editor.scheduleError(scheduleNow), isDark)
                    DialogButtonRow {
                        SecondaryButton(
                            text = t(TrKey.SETTINGS_CANCEL),
                            onClick = { intervalChangedConfirmPending = false },
                            isDark = isDark,
                            modifier = Modifier.weight(1f)
                        )
                        // Calls launchConfigSave directly with clearSessionsConfirmed = true. This
                        // skips the mass-write message, the clock check and the interval check in
                        // proceedWithSave, but launchConfigSave still applies its own guards and
                        // validation.
                        PrimaryButton(
                            text = t(TrKey.COMMON_WRITE),
                            onClick = {
                                intervalChangedConfirmPending = false
                                launchConfigSave(
                                    massWriteInProgress, editor, m, saveScope,
                                    { isSavingConfig = it }, { isSavingConfig },
                                    configWriteInProgress, isDeviceBusy,
                                    appLang, device, hasStartDelayFeature, isReadOnlyFromEcl,
                                    clearSessionsConfirmed = true
                                )
                            },
                            enabled = !isSavingConfig &&
                                !configWriteInProgress.value &&
                                !isDeviceBusy.value &&
                                !massWriteInProgress &&
                                editor.timingValid(scheduleNow),
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
            }
        }
    }

    // Absolute skew is computed at each composition. For example, a device at 10:00:00 and a PC at
    // 10:03:00 give 180. An unknown device time shows 0.
    if (recorderClockSkewDialogPending) {
        val dt = deviceTime.value
        val skewSec = if (dt != null) {
            kotlin.math.abs(Duration.between(dt, Instant.now()).seconds)
        } else {
            0L
        }
        Dialog(onDismissRequest = { recorderClockSkewDialogPending = false }) {
            AppDialogCard(isDark) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(Dimens.sm),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        t(TrKey.CONFIG_CLOCK_SKEW_TITLE),
                        color = DS.textPrimary(isDark),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        t(TrKey.CONFIG_CLOCK_SKEW_TEXT_FMT, skewSec),
                        color = DS.textSub(isDark),
                        style = MaterialTheme.typography.bodySmall
                    )
                    DialogButtonRow {
                        // Retries the save with the clock check skipped. The interval dialog can
                        // still follow if the period changed.
                        SecondaryButton(
                            text = t(TrKey.CONFIG_LEAVE_AS_IS),
                            onClick = {
                                recorderClockSkewDialogPending = false
                                proceedWithSave(
                                    massWriteInProgress, appLang, editor, cfg,
                                    { isSavingConfig = it }, { isSavingConfig },
                                    configWriteInProgress, isDeviceBusy,
                                    deviceTime, { recorderClockSkewDialogPending = it },
                                    m, { intervalChangedConfirmPending = it },
                                    saveScope, device, hasStartDelayFeature, isReadOnlyFromEcl,
                                    skipClockCheck = true
                                )
                            },
                            isDark = isDark,
                            modifier = Modifier.weight(1f)
                        )
                        // Starts a clock sync and reports its outcome as a toast. The pending save
                        // is not resumed, so the user must press Save again.
                        PrimaryButton(
                            text = t(TrKey.SETTINGS_TIME_SYNC_PC),
                            onClick = {
                                recorderClockSkewDialogPending = false
                                m.instrument.setDeviceTime { ok ->
                                    if (ok) ActionToastController.showSuccess(
                                        I18n.string(appLang, TrKey.SETTINGS_TIME_SYNCED_OK)
                                    ) else ActionToastController.showError(
                                        I18n.string(appLang, TrKey.SETTINGS_TIME_SYNC_FAILED)
                                    )
                                }
                                saveScope.launch { syncDeviceTime(m) }
                            },
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
            }
        }
    }

    AppCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        // A name starting with "#" locks the form against edits.
        val isVirtualDevice = cfg.name.startsWith("#")

        DeviceConfigForm(
            form = editor,
            isDark = isDark,
            currentTime = scheduleNow,
            onLoadTemplateFile = { template, _ ->
                applyTemplate(editor, appLang, template)
            },
            readOnly = isReadOnlyFromEcl,
            isLocked = isVirtualDevice
        )

        // Everything below is omitted in read-only ECL mode.
        if (!isReadOnlyFromEcl) {
            Spacer(Modifier.height(14.dp))

            Row(
                modifier              = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment     = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment     = Alignment.CenterVertically
                ) {
                    // These enable conditions mirror the checks in proceedWithSave and
                    // launchConfigSave, which repeat them because state can change between
                    // composition and the click.
                    com.garvimex.theme.PrimaryButton(
                        text     = t(TrKey.COMMON_SAVE),
                        onClick  = { proceedWithSave(massWriteInProgress, appLang, editor, cfg,
                            { isSavingConfig = it }, { isSavingConfig },
                            configWriteInProgress, isDeviceBusy, deviceTime,
                            { recorderClockSkewDialogPending = it }, m,
                            { intervalChangedConfirmPending = it }, saveScope, device,
                            hasStartDelayFeature, isReadOnlyFromEcl) },
                        enabled  = !massWriteInProgress &&
                            !configWriteInProgress.value &&
                            !isDeviceBusy.value &&
                            m.device != null &&
                            editor.timingValid(scheduleNow) &&
                            DeviceConfig.deviceNameFitsInDeviceBuffer(editor.name),
                        loading  = isSavingConfig
                    )
                    // LastConfigStore gains data only after a successful write in
                    // launchConfigSave.
                    if (LastConfigStore.hasData) {
                        SecondaryButton(
                            text = t(TrKey.CONFIG_USE_PREVIOUS_DEVICE),
                            onClick = {
                                LastConfigStore.apply(editor::applyPrevious)
                                setSaveStatus(I18n.string(appLang, TrKey.CONFIG_PREVIOUS_APPLIED))
                            },
                            isDark = isDark
                        )
                    }
                    // Uses the connected device or, failing that, the offline one. The default
                    // name comes from the serial number, so serial 12345 gives config-12345.ecl. A
                    // cancelled picker returns null and nothing is saved, and the outcome flag of
                    // the save callback is ignored in favour of its message.
                    SecondaryButton(
                        text = t(TrKey.CONFIG_SAVE_TO_FILE),
                        onClick = {
                            val dev = m.device ?: offlineDev.value
                            if (dev != null) {
                                val sn = dev.serialNumber.toString()
                                val filePath = pickSaveEclFile(defaultName = "config-$sn.ecl")
                                if (filePath != null) {
                                    m.ecl.saveEclConfigWhenReady(filePath) { _, message ->
                                        setSaveStatus(message)
                                    }
                                }
                            }
                        },
                        isDark = isDark
                    )
                }

                // The mass-write setup is seeded from the current form and is blocked while a mass
                // write is already active.
                if (isDesktopProMode) {
                    SecondaryButton(
                        text = t(TrKey.MASS_CONFIG_BTN),
                        onClick = { MassConfigWriteController.openSetup(editor) },
                        isDark = isDark,
                        enabled = !massWriteInProgress
                    )
                }
            }
        }
    }
}

/**
 * Every status message from this card is shown as a toast.
 */
private fun setSaveStatus(message: String) {
    ActionToastController.show(message)
}

/**
 * Copies a config into the form, clamping the name and loading the remaining fields from a
 * template snapshot. Schedule dates are filled only when the card is editable.
 */
private fun syncFieldsFromDeviceConfig(
    editor: DeviceConfigFormState,
    isReadOnlyFromEcl: Boolean,
    source: DeviceConfig
) {
    editor.name = DeviceConfig.clampToDeviceNameLimit(source.name)
    editor.load(MassConfigTemplateSnapshot.fromLiveConfig(source))
    if (!isReadOnlyFromEcl) editor.fillScheduleDates()
}

private fun applyTemplate(
    editor: DeviceConfigFormState,
    appLang: com.garvimex.common.AppLanguage,
    template: com.garvimex.device.LoggerTemplate
) {
    // applyDeviceTemplate returns whether the template's name had to be shortened, which selects
    // the message variant.
    val nameShortened = editor.applyDeviceTemplate(template)
    setSaveStatus(
        I18n.string(
            appLang,
            if (nameShortened)
                TrKey.CONFIG_TEMPLATE_APPLIED_SHORTENED
            else
                TrKey.CONFIG_TEMPLATE_APPLIED
        )
    )
}

/**
 * Returns the localized message of the first failing check, or null when all checks pass. The
 * checks run in order: write permission, name length, device time and schedule for a TIME start,
 * then start delay.
 */
private fun validateConfigBeforeWrite(
    m: DeviceGateway,
    appLang: com.garvimex.common.AppLanguage,
    editor: DeviceConfigFormState
): String? {
    if (!m.instrument.isConfigWriteAllowed()) {
        return I18n.string(appLang, TrKey.CONFIG_WRITE_BLOCKED_HASH)
    }
    if (!DeviceConfig.deviceNameFitsInDeviceBuffer(editor.name)) {
        return I18n.string(appLang, TrKey.CONFIG_NAME_TOO_LONG)
    }
    // A TIME start cannot be validated without a device clock reading. scheduleError is measured
    // against the reference derived from that reading and returns a translation key.
    if (editor.startType == DeviceConfig.StartType.TIME) {
        val rt = m.deviceTime.value
            ?: return I18n.string(appLang, TrKey.CONFIG_VALIDATE_NEED_DEVICE_TIME)
        editor.scheduleError(scheduleReferenceTime(rt))?.let { return I18n.string(appLang, it) }
    }
    // The message includes the allowed maximum, DeviceConfig.START_DELAY_MAX_MINUTES.
    if (!editor.startDelayValid) {
        return I18n.string(
            appLang,
            TrKey.CONFIG_VALIDATE_START_DELAY_FMT,
            DeviceConfig.START_DELAY_MAX_MINUTES
        )
    }
    return null
}

private fun launchConfigSave(
    massWriteInProgress: Boolean,
    editor: DeviceConfigFormState,
    m: DeviceGateway,
    saveScope: kotlinx.coroutines.CoroutineScope,
    setSaving: (Boolean) -> Unit,
    getSaving: () -> Boolean,
    configWriteInProgress: androidx.compose.runtime.State<Boolean>,
    isDeviceBusy: androidx.compose.runtime.State<Boolean>,
    appLang: com.garvimex.common.AppLanguage,
    device: com.garvimex.device.Device,
    hasStartDelayFeature: Boolean,
    isReadOnlyFromEcl: Boolean,
    clearSessionsConfirmed: Boolean
) {
    // Returns silently while any write or load is running, so repeated clicks cannot start a
    // second write.
    if (getSaving() || configWriteInProgress.value || isDeviceBusy.value || massWriteInProgress) return
    // Validation repeats here because the interval dialog calls this function without going
    // through proceedWithSave.
    validateConfigBeforeWrite(m, appLang, editor)?.let { errMsg ->
        setSaveStatus(errMsg)
        return
    }
    // A null snapshot ends the save without a message.
    val vals = editor.snapshot(scheduleReferenceTime(m.deviceTime.value)) ?: return
    val clampedName = DeviceConfig.clampToDeviceNameLimit(editor.name)
    // The flag is set before launching so that the guard above rejects a second call made before
    // the coroutine starts.
    setSaving(true)
    saveScope.launch {
        try {
            // Passes the new period, the session-clearing consent and, for a TIME start only, the
            // schedule checker. The lambda copies the edited values onto the live config, and
            // optional values are applied only when present. The alarm time is used as the cycle
            // start as well.
            val saved = m.instrument.writeEditedConfig(
                device,
                vals.periodLow,
                clearSessionsConfirmed,
                if (vals.startType == DeviceConfig.StartType.TIME) vals::scheduleError else null
            ) { live ->
                live.name = clampedName
                live.recordType = vals.recordType
                live.startType = vals.startType
                live.isBlinking = vals.isBlinking
                live.isScheduled = vals.isScheduled
                vals.timeAlarm?.let {
                    live.timeAlarm = it
                    live.timeCycleStart = it
                }
                vals.timeRecStop?.let { live.timeRecStop = it }
                vals.startDelayMinutes?.let { live.startDelayMinutes = it }
            }
            // A null result means the write failed. The gateway's own error text is preferred over
            // the generic message.
            if (saved == null) {
                setSaveStatus(
                    m.instrument.lastConfigWriteError
                        ?: I18n.string(appLang, TrKey.CONFIG_WRITE_ERROR)
                )
            } else {
                setSaveStatus(I18n.string(appLang, TrKey.COMMON_SAVED_OK))
                // Times are remembered only for a TIME start, and the start delay only for a
                // BUTTON start on devices that support it. Otherwise null is stored, so "use
                // previous" does not carry over values that do not apply.
                LastConfigStore.save(
                    name = saved.name, period = saved.periodSeconds,
                    recordType = saved.recordType, startType = saved.startType,
                    isBlinking = saved.isBlinking, isScheduled = saved.isScheduled,
                    timeAlarm = saved.timeAlarm.takeIf {
                        saved.startType == DeviceConfig.StartType.TIME
                    },
                    timeRecStop = saved.timeRecStop.takeIf {
                        saved.startType == DeviceConfig.StartType.TIME
                    },
                    startDelayMinutes = saved.startDelayMinutes.takeIf {
                        hasStartDelayFeature &&
                            saved.startType == DeviceConfig.StartType.BUTTON
                    }
                )
                // The entry lists the saved name, the clamped form name and the interval, for
                // example an interval of 60 followed by the localized short seconds label.
                AuditLogger.log(
                    AuditAction.CONFIG_WRITE,
                    "${I18n.string(appLang, TrKey.CONFIG_AUDIT_DEVICE_LABEL)}: ${saved.name}, " +
                        "${I18n.string(appLang, TrKey.CONFIG_AUDIT_NAME_LABEL)}: $clampedName, " +
                        "${I18n.string(appLang, TrKey.CONFIG_AUDIT_INTERVAL_LABEL)}: " +
                        "${saved.periodSeconds} ${I18n.string(appLang, TrKey.DATA_SEC_SHORT)}"
                )
                // Uses a reference comparison. The form re-syncs only if the saved object is still
                // the connected device's config, so edits shown for another device are not
                // overwritten.
                if (m.device?.config === saved) {
                    syncFieldsFromDeviceConfig(editor, isReadOnlyFromEcl, saved)
                }
            }
        } finally {
            // Runs even on failure or cancellation, re-enabling the Save button.
            setSaving(false)
        }
    }
}

/**
 * Gate in front of the write. It may end with a toast, the clock dialog, the interval dialog or a
 * direct save.
 */
private fun proceedWithSave(
    massWriteInProgress: Boolean,
    appLang: com.garvimex.common.AppLanguage,
    editor: DeviceConfigFormState,
    cfg: DeviceConfig,
    setSaving: (Boolean) -> Unit,
    getSaving: () -> Boolean,
    configWriteInProgress: androidx.compose.runtime.State<Boolean>,
    isDeviceBusy: androidx.compose.runtime.State<Boolean>,
    deviceTime: androidx.compose.runtime.State<Instant?>,
    setClockDialog: (Boolean) -> Unit,
    m: DeviceGateway,
    setIntervalConfirm: (Boolean) -> Unit,
    saveScope: kotlinx.coroutines.CoroutineScope,
    device: com.garvimex.device.Device,
    hasStartDelayFeature: Boolean,
    isReadOnlyFromEcl: Boolean,
    skipClockCheck: Boolean = false
) {
    // A mass write is reported to the user, whereas the busy states below return silently.
    if (massWriteInProgress) {
        setSaveStatus(I18n.string(appLang, TrKey.MASS_CONFIG_BLOCKED_BUSY))
        return
    }
    if (getSaving() || configWriteInProgress.value || isDeviceBusy.value) return
    // Clock skew is checked only for a TIME start and only when the device time is known. An
    // unknown time skips the dialog, and validation then reports the missing time.
    if (editor.startType == DeviceConfig.StartType.TIME && !skipClockCheck) {
        deviceTime.value?.let { dt ->
            val skewSec = kotlin.math.abs(Duration.between(dt, Instant.now()).seconds)
            if (skewSec > RECORDER_PC_CLOCK_SKEW_WARN_SEC) {
                setClockDialog(true)
                return
            }
        }
    }
    // Validation runs before the interval dialog, so the dialog never appears for a form that
    // would fail anyway.
    validateConfigBeforeWrite(m, appLang, editor)?.let { setSaveStatus(it); return }
    val newPeriod = editor.periodSeconds
    // A null editor period counts as a change. For example, a stored period of 60 with an edited
    // period of 300 opens the confirmation, and confirming writes with session clearing allowed.
    val isIntervalChanged = newPeriod == null || newPeriod != cfg.periodSeconds
    if (isIntervalChanged) {
        setIntervalConfirm(true)
        return
    }
    // With an unchanged interval the write goes ahead without consent to clear sessions.
    launchConfigSave(
        massWriteInProgress, editor, m, saveScope, setSaving, getSaving,
        configWriteInProgress, isDeviceBusy, appLang, device,
        hasStartDelayFeature, isReadOnlyFromEcl, clearSessionsConfirmed = false
    )
}
