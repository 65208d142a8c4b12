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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.garvimex.I18n
import com.garvimex.LocalAppDependencies
import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.DEFAULT_HAZARD_SECONDS
import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceGateway
import com.garvimex.device.DeviceHazardCodec
import com.garvimex.device.DeviceType
import com.garvimex.device.HazardField
import com.garvimex.device.HazardInputError
import com.garvimex.device.HazardInputs
import com.garvimex.device.defaultHazardMainValue
import com.garvimex.device.defaultHazardRhValue
import com.garvimex.device.disableHazardLower
import com.garvimex.device.disableHazardUpper
import com.garvimex.device.parseHazardDouble
import com.garvimex.device.parseHazardSeconds
import com.garvimex.device.validateHazardInputs
import com.garvimex.t
import com.garvimex.theme.ActionToastController
import com.garvimex.theme.AppCard
import com.garvimex.theme.AppDialogCard
import com.garvimex.theme.CompactSecondaryButton
import com.garvimex.theme.DS
import com.garvimex.theme.Dimens
import com.garvimex.theme.DialogButtonRow
import com.garvimex.theme.InnerContainer
import com.garvimex.theme.LabeledField
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton

/**
 * Violation thresholds written to the device (alarm latch): upper and lower path, for RHT also
 * a humidity threshold, and the allowed time out of range. Writing thresholds clears the sessions in device
 * memory, so it asks for confirmation. For a device from an .ecl file the fields are read-only.
 */
@Composable
fun DeviceHazardCard(dev: Device, isDark: Boolean) {
    val manager = LocalAppDependencies.current.manager
    val appLang = LocalAppLanguage.current
    val presentationRev by manager.devicePresentationRevision.collectAsState()
    val isDeviceBusy by manager.isLoadingState.collectAsState()
    val cfg = dev.config
    val devType = dev.type
    val isRht = devType == DeviceType.ECLERK_M_RHT
    // Thresholds can only be written to a connected device; a device opened from a file is shown
    // read-only.
    val readOnly = manager.device !== dev

    // The fields are refilled from the config whenever the device, its config object or the
    // presentation revision changes, which drops unsaved edits.
    val lowerEnabled = remember(dev.serialNumber, cfg, presentationRev) {
        mutableStateOf(DeviceHazardCodec.hazardLowerEnabled(cfg, devType))
    }
    val upperEnabled = remember(dev.serialNumber, cfg, presentationRev) {
        mutableStateOf(DeviceHazardCodec.hazardUpperEnabled(cfg, devType))
    }
    // A switched-off path shows the default value, so turning it on starts from a sensible number.
    val lowerMainText = remember(dev.serialNumber, cfg, presentationRev) {
        mutableStateOf(
            DeviceHazardCodec.hazardMainDisplayValue(cfg, devType, lower = true)
                .ifEmpty { defaultHazardMainValue(devType, lower = true) }
        )
    }
    val upperMainText = remember(dev.serialNumber, cfg, presentationRev) {
        mutableStateOf(
            DeviceHazardCodec.hazardMainDisplayValue(cfg, devType, lower = false)
                .ifEmpty { defaultHazardMainValue(devType, lower = false) }
        )
    }
    val lowerRhText = remember(dev.serialNumber, cfg, presentationRev) {
        mutableStateOf(DeviceHazardCodec.hazardRhDisplayValue(cfg, lower = true).ifEmpty { defaultHazardRhValue(lower = true) })
    }
    val upperRhText = remember(dev.serialNumber, cfg, presentationRev) {
        mutableStateOf(DeviceHazardCodec.hazardRhDisplayValue(cfg, lower = false).ifEmpty { defaultHazardRhValue(lower = false) })
    }
    val tLoText = remember(dev.serialNumber, cfg, presentationRev) {
        mutableStateOf(
            if (lowerEnabled.value) DeviceHazardCodec.hazardTicksToSecondsText(cfg.hazardTimeLo, cfg.period)
            else DEFAULT_HAZARD_SECONDS.toString()
        )
    }
    val tHiText = remember(dev.serialNumber, cfg, presentationRev) {
        mutableStateOf(
            if (upperEnabled.value) DeviceHazardCodec.hazardTicksToSecondsText(cfg.hazardTimeHi, cfg.period)
            else DEFAULT_HAZARD_SECONDS.toString()
        )
    }
    val saveStatus = remember(dev.serialNumber) { mutableStateOf("") }
    val showWriteThresholdsConfirm = remember(dev.serialNumber) { mutableStateOf(false) }

    val upperTitle = t(TrKey.HAZARD_UPPER_LIMIT)
    val lowerTitle = t(TrKey.HAZARD_LOWER_LIMIT)
    val mainLabel = hazardChannelMainLabel(devType)
    val rhLabel = t(TrKey.HAZARD_HUMIDITY_PCT)
    val timeLabel = t(TrKey.HAZARD_MAX_TIME_SEC)
    val writingThresholdsMessage = t(TrKey.HAZARD_WRITING)
    val sessionsClearedMessage = t(TrKey.HAZARD_SAVED_SESSIONS_CLEARED)
    val savedMessage = t(TrKey.COMMON_SAVED_OK)
    val writeFailedMessage = t(TrKey.HAZARD_WRITE_FAILED)

    if (showWriteThresholdsConfirm.value) {
        Dialog(onDismissRequest = { showWriteThresholdsConfirm.value = false }) {
            AppDialogCard(isDark) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(Dimens.sm),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        t(TrKey.HAZARD_WRITE_CONFIRM_TITLE),
                        color = DS.textPrimary(isDark),
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        t(TrKey.HAZARD_WRITE_CONFIRM_TEXT),
                        color = DS.textSub(isDark),
                        style = MaterialTheme.typography.bodySmall
                    )
                    DialogButtonRow {
                        SecondaryButton(
                            text = t(TrKey.SETTINGS_CANCEL),
                            onClick = { showWriteThresholdsConfirm.value = false },
                            isDark = isDark,
                            modifier = Modifier.weight(1f)
                        )
                        PrimaryButton(
                            text = t(TrKey.COMMON_WRITE),
                            onClick = {
                                onWriteThresholdsClick(
                                    device = dev,
                                    isRht = isRht,
                                    lowerEnabled = lowerEnabled,
                                    upperEnabled = upperEnabled,
                                    lowerMainText = lowerMainText,
                                    upperMainText = upperMainText,
                                    lowerRhText = lowerRhText,
                                    upperRhText = upperRhText,
                                    tLoText = tLoText,
                                    tHiText = tHiText,
                                    upperTitle = upperTitle,
                                    mainLabel = mainLabel,
                                    rhLabel = rhLabel,
                                    timeLabel = timeLabel,
                                    lowerTitle = lowerTitle,
                                    appLang = appLang,
                                    saveStatus = saveStatus,
                                    showWriteThresholdsConfirm = showWriteThresholdsConfirm,
                                    cfg = cfg,
                                    devType = devType,
                                    writingThresholdsMessage = writingThresholdsMessage,
                                    manager = manager,
                                    sessionsClearedMessage = sessionsClearedMessage,
                                    savedMessage = savedMessage,
                                    writeFailedMessage = writeFailedMessage
                                )
                            },
                            enabled = !isDeviceBusy,
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
            }
        }
    }

    AppCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        val latched = cfg.hazardTriggeredLo || cfg.hazardTriggeredHi
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = t(TrKey.HAZARD_THRESHOLDS_TITLE),
                color = DS.textPrimary(isDark),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )
            if (latched) {
                Text(
                    text = t(TrKey.HAZARD_VIOLATION_BADGE),
                    color = DS.dangerFg(isDark),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
        // The latch flags come from the device config; clearing them is offered only for a
        // connected device.
        if (latched) {
            Spacer(Modifier.height(8.dp))
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (cfg.hazardTriggeredLo) HazardViolationRow(t(TrKey.HAZARD_LOWER_VIOLATION), isDark)
                if (cfg.hazardTriggeredHi) HazardViolationRow(t(TrKey.HAZARD_UPPER_VIOLATION), isDark)
                if (!readOnly) {
                    CompactSecondaryButton(
                        text = t(TrKey.HAZARD_CLEAR_ON_DEVICE),
                        onClick = {
                            manager.hazard.clearHazardLatchOnDevice { ok ->
                                if (ok) ActionToastController.showSuccess(
                                    I18n.string(appLang, TrKey.HAZARD_LATCH_CLEARED)
                                ) else ActionToastController.showError(
                                    I18n.string(appLang, TrKey.HAZARD_LATCH_CLEAR_FAILED)
                                )
                            }
                        },
                        isDark = isDark,
                        enabled = !isDeviceBusy
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                HazardPathFields(
                    title = upperTitle,
                    enabled = upperEnabled,
                    mainLabel = mainLabel,
                    mainText = upperMainText,
                    rhLabel = rhLabel,
                    rhText = upperRhText.takeIf { isRht },
                    timeLabel = timeLabel,
                    timeText = tHiText,
                    isDark = isDark,
                    readOnly = readOnly,
                    modifier = Modifier.weight(1f)
                )
                HazardPathFields(
                    title = lowerTitle,
                    enabled = lowerEnabled,
                    mainLabel = mainLabel,
                    mainText = lowerMainText,
                    rhLabel = rhLabel,
                    rhText = lowerRhText.takeIf { isRht },
                    timeLabel = timeLabel,
                    timeText = tLoText,
                    isDark = isDark,
                    readOnly = readOnly,
                    modifier = Modifier.weight(1f)
                )
            }
        }
        if (saveStatus.value.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = saveStatus.value,
                color = DS.textSub(isDark),
                style = MaterialTheme.typography.bodySmall
            )
        }
        if (!readOnly) {
            Spacer(Modifier.height(12.dp))
            PrimaryButton(
                text = t(TrKey.HAZARD_WRITE_THRESHOLDS),
                onClick = { showWriteThresholdsConfirm.value = true },
                enabled = !isDeviceBusy
            )
        }
    }
}

/** One alarm path (upper or lower): an enable checkbox and its fields. */
@Composable
private fun HazardPathFields(
    title: String,
    enabled: MutableState<Boolean>,
    mainLabel: String,
    mainText: MutableState<String>,
    rhLabel: String,
    rhText: MutableState<String>?,
    timeLabel: String,
    timeText: MutableState<String>,
    isDark: Boolean,
    readOnly: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        DeviceDsCheckRow(
            checked = enabled.value,
            label = title,
            onChange = { enabled.value = it },
            isDark = isDark,
            enabled = !readOnly
        )
        // A switched-off path hides its fields; the values stay for when it is switched on again.
        if (enabled.value) {
            LabeledField(
                label = mainLabel,
                value = mainText.value,
                onValueChange = { mainText.value = it },
                isDark = isDark,
                readOnly = readOnly
            )
            if (rhText != null) {
                LabeledField(
                    label = rhLabel,
                    value = rhText.value,
                    onValueChange = { rhText.value = it },
                    isDark = isDark,
                    readOnly = readOnly
                )
            }
            LabeledField(
                label = timeLabel,
                value = timeText.value,
                onValueChange = { timeText.value = it },
                isDark = isDark,
                readOnly = readOnly
            )
        }
    }
}

/**
 * Checks the fields, moves the thresholds into the device config and writes it, clearing sessions.
 * A check error or the write result is shown in [saveStatus].
 */
internal fun onWriteThresholdsClick(
    device: Device,
    isRht: Boolean,
    lowerEnabled: MutableState<Boolean>,
    upperEnabled: MutableState<Boolean>,
    lowerMainText: MutableState<String>,
    upperMainText: MutableState<String>,
    lowerRhText: MutableState<String>,
    upperRhText: MutableState<String>,
    tLoText: MutableState<String>,
    tHiText: MutableState<String>,
    upperTitle: String,
    mainLabel: String,
    rhLabel: String,
    timeLabel: String,
    lowerTitle: String,
    appLang: AppLanguage,
    saveStatus: MutableState<String>,
    showWriteThresholdsConfirm: MutableState<Boolean>,
    cfg: DeviceConfig,
    devType: DeviceType,
    writingThresholdsMessage: String,
    manager: DeviceGateway,
    sessionsClearedMessage: String,
    savedMessage: String,
    writeFailedMessage: String,
) {
    showWriteThresholdsConfirm.value = false
    val inputError = validateHazardInputs(
        HazardInputs(
            isRht = isRht,
            lowerEnabled = lowerEnabled.value,
            upperEnabled = upperEnabled.value,
            lowerMain = lowerMainText.value,
            upperMain = upperMainText.value,
            lowerRh = lowerRhText.value,
            upperRh = upperRhText.value,
            lowerTime = tLoText.value,
            upperTime = tHiText.value,
        )
    )
    if (inputError != null) {
        saveStatus.value = when (inputError) {
            // The field is named as "<path>: <field>", e.g. "Upper limit: Humidity, %".
            is HazardInputError.NotNumber -> I18n.string(
                appLang,
                TrKey.HAZARD_INPUT_NOT_NUMBER_FMT,
                when (inputError.field) {
                    HazardField.UpperMain -> "$upperTitle: $mainLabel"
                    HazardField.UpperRh -> "$upperTitle: $rhLabel"
                    HazardField.UpperTime -> "$upperTitle: $timeLabel"
                    HazardField.LowerMain -> "$lowerTitle: $mainLabel"
                    HazardField.LowerRh -> "$lowerTitle: $rhLabel"
                    HazardField.LowerTime -> "$lowerTitle: $timeLabel"
                }
            )
            HazardInputError.RhOutOfRange -> I18n.string(appLang, TrKey.HAZARD_INPUT_RH_RANGE)
            HazardInputError.LowerNotBelowUpper -> I18n.string(appLang, TrKey.HAZARD_INPUT_LOWER_NOT_BELOW_UPPER)
        }
        return
    }
    // The write sends the connected device's config, so the card must still show that device.
    if (manager.device !== device) {
        saveStatus.value = writeFailedMessage
        return
    }
    // A switched-off path gets the device's "off" codes.
    if (upperEnabled.value) {
        cfg.hazardLvlHi = DeviceHazardCodec.encodeHazardMainValue(devType, parseHazardDouble(upperMainText.value))
        if (isRht) cfg.hazardLvlHi2 = DeviceHazardCodec.encodeHazardRhValue(parseHazardDouble(upperRhText.value))
        cfg.hazardTimeHi = DeviceHazardCodec.secondsToHazardTicks(parseHazardSeconds(tHiText.value), cfg.period)
    } else {
        cfg.disableHazardUpper(devType)
    }
    if (lowerEnabled.value) {
        cfg.hazardLvlLo = DeviceHazardCodec.encodeHazardMainValue(devType, parseHazardDouble(lowerMainText.value))
        if (isRht) cfg.hazardLvlLo2 = DeviceHazardCodec.encodeHazardRhValue(parseHazardDouble(lowerRhText.value))
        cfg.hazardTimeLo = DeviceHazardCodec.secondsToHazardTicks(parseHazardSeconds(tLoText.value), cfg.period)
    } else {
        cfg.disableHazardLower(devType)
    }
    saveStatus.value = writingThresholdsMessage
    // Writing thresholds also clears the sessions on the device (see HAZARD_WRITE_CONFIRM_TEXT).
    manager.hazard.writeHazardConfigWithSessionClear(clearSessions = true) { ok ->
        saveStatus.value = if (ok) {
            "$savedMessage. $sessionsClearedMessage"
        } else {
            manager.instrument.lastConfigWriteError ?: writeFailedMessage
        }
    }
}
