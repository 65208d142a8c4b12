/*
 * Applies the card's edited form fields to the device configuration, writes it to the instrument
 * and reports the outcome in the save status. Values are read through per-field accessor helpers
 * and copied onto the connected device's live DeviceConfig, or onto the passed cfg when there is
 * none. For a timed start, both date/time pairs must parse first, or the function stops with a
 * validation message and nothing is written. The write runs on Dispatchers.Default. On success the
 * settings go to LastConfigStore, an audit entry is logged and every form state is re-synced from
 * the written config; on failure only the status text changes.
 */
package com.garvimex.device.ui

import androidx.compose.runtime.MutableState
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.common.AppLanguage
import com.garvimex.common.parseDateTimeForDeviceFields
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceGateway
import com.garvimex.device.LastConfigStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Сохранить в прибор и сразу обновить поля. */
private suspend fun commitConfigToDevice(
    manager: DeviceGateway,
    cfg: DeviceConfig,
    appLang: AppLanguage,
    hasStartDelay: Boolean,
    nameState: MutableState<String>,
    periodState: MutableState<String>,
    periodCustomState: MutableState<Boolean>,
    periodCustomMinutesState: MutableState<Boolean>,
    recTypeState: MutableState<DeviceConfig.RecordType>,
    startTypeState: MutableState<DeviceConfig.StartType>,
    blinkingState: MutableState<Boolean>,
    scheduledState: MutableState<Boolean>,
    alarmDateState: MutableState<String>,
    alarmTimeState: MutableState<String>,
    stopDateState: MutableState<String>,
    stopTimeState: MutableState<String>,
    saveStatusState: MutableState<String>,
    startDelayMinState: MutableState<String>,
    areAllFieldsReadOnly: Boolean,
    periodOptions: List<Int>
) {
    // Prefer the live DeviceConfig of the connected device, falling back to cfg.
    val liveCfg = manager.device?.config ?: cfg
    liveCfg.name = DeviceConfig.clampToDeviceNameLimit(nameValue(nameState))
    // The period is resolved against the passed cfg, not liveCfg. For example, a current period of
    // 0x1003C with a resolved 600 gives 0x10258.
    val resolvedPeriod = resolvedPeriodSeconds(cfg, periodState, periodCustomState, periodCustomMinutesState)
    // Keep bit 16 of the current period, replace the rest with the resolved seconds.
    liveCfg.period = (liveCfg.period and 0x10000) or resolvedPeriod
    liveCfg.recordType = recTypeValue(recTypeState)
    liveCfg.startType = startTypeValue(startTypeState)
    liveCfg.blinking = blinkingValue(blinkingState)
    // A schedule flag set in the form is stored as false unless the start type is TIME.
    liveCfg.isScheduled =
        scheduledValue(scheduledState) && startTypeValue(startTypeState) == DeviceConfig.StartType.TIME

    if (startTypeValue(startTypeState) == DeviceConfig.StartType.TIME) {
        val tStart = parseDateTimeForDeviceFields(alarmDateValue(alarmDateState), alarmTimeValue(alarmTimeState))
        val tStop = parseDateTimeForDeviceFields(stopDateValue(stopDateState), stopTimeValue(stopTimeState))
        // liveCfg has already been changed by the steps above, but returning here skips the device
        // write and all persistence.
        if (tStart == null || tStop == null) {
            setSaveStatus(saveStatusState, I18n.string(appLang, TrKey.CONFIG_VALIDATE_DATETIME))
            return
        }
        liveCfg.timeAlarm = tStart
        liveCfg.timeRecStop = tStop
        // The cycle start is set to the same instant as the alarm.
        liveCfg.timeCycleStart = tStart
    }

    if (hasStartDelay && startTypeValue(startTypeState) == DeviceConfig.StartType.BUTTON) {
        // A blank or non-numeric entry is stored as a delay of 0 minutes.
        val delay = startDelayMinValue(startDelayMinState).trim().toIntOrNull() ?: 0
        liveCfg.startDelayMinutes = delay
    }

    val written = withContext(Dispatchers.Default) {
        manager.instrument.writeConfig()
    }
    val ok = written
    setSaveStatus(
        saveStatusState,
        if (ok) {
            I18n.string(appLang, TrKey.COMMON_SAVED_OK)
        } else {
            // An error message reported by the instrument is shown in preference to the generic
            // translated text.
            manager.instrument.lastConfigWriteError ?: I18n.string(appLang, TrKey.CONFIG_WRITE_ERROR)
        }
    )
    if (ok) {
        // Only the low 16 bits are persisted and logged, so 0x10258 is recorded as 600.
        val low = liveCfg.period and 0xFFFF
        // Time fields are stored as null unless the start is timed, and the delay is null unless
        // the start is by button on a device with a start delay.
        LastConfigStore.save(
            nameValue(nameState),
            low,
            recTypeValue(recTypeState),
            startTypeValue(startTypeState),
            blinkingValue(blinkingState),
            liveCfg.isScheduled,
            if (startTypeValue(startTypeState) == DeviceConfig.StartType.TIME) liveCfg.timeAlarm else null,
            if (startTypeValue(startTypeState) == DeviceConfig.StartType.TIME) liveCfg.timeRecStop else null,
            if (hasStartDelay && startTypeValue(startTypeState) == DeviceConfig.StartType.BUTTON) {
                liveCfg.startDelayMinutes
            } else null
        )
        AuditLogger.log(
            AuditAction.CONFIG_WRITE,
            I18n.string(appLang, TrKey.CONFIG_AUDIT_DEVICE_LABEL) + ": " +
                (manager.device?.name ?: "?") + ", " +
                I18n.string(appLang, TrKey.CONFIG_AUDIT_NAME_LABEL) + ": " +
                nameValue(nameState) + ", " +
                I18n.string(appLang, TrKey.CONFIG_AUDIT_INTERVAL_LABEL) + ": " + low + " " +
                I18n.string(appLang, TrKey.DATA_SEC_SHORT)
        )
        // Re-reading from liveCfg makes the fields show what was actually written, such as the
        // clamped name.
        syncFieldsFromDeviceConfig(
            areAllFieldsReadOnly,
            nameState,
            periodOptions,
            periodCustomState,
            periodState,
            periodCustomMinutesState,
            recTypeState,
            startTypeState,
            blinkingState,
            scheduledState,
            alarmDateState,
            alarmTimeState,
            stopDateState,
            stopTimeState,
            startDelayMinState,
            liveCfg
        )
    }
}
