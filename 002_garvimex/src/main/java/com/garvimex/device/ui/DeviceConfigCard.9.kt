/*
 * Decides whether a device configuration save may go ahead, then starts it. Checks run in a fixed
 * order: a running mass write blocks the save, then clock skew (time start only), then field
 * validation, then a change of recording period. Each failed check sets a status message or dialog
 * flag and returns. Only when all pass does the write to the device start in the given coroutine
 * scope.
 */
package com.garvimex.device.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceGateway
import java.time.Duration
import java.time.Instant
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Callers pass clockSkewDismissed = true to repeat the save once the skew dialog has been
 * dismissed, which skips only the clock check.
 */
private fun proceedWithSave(
	massWriteActive: Boolean,
	appLang: AppLanguage,
	cfg: DeviceConfig,
	saveScope: CoroutineScope,
	saveStatus: MutableState<String?>,
	startType: MutableState<DeviceConfig.StartType>,
	deviceTime: State<Instant?>,
	showClockSkewDialog: MutableState<Boolean>,
	manager: DeviceGateway,
	hasStartDelay: Boolean,
	name: MutableState<String>,
	alarmDate: MutableState<String>,
	alarmTime: MutableState<String>,
	stopDate: MutableState<String>,
	stopTime: MutableState<String>,
	startDelayMin: MutableState<String>,
	period: MutableState<String>,
	showIntervalChangeConfirm: MutableState<Boolean>,
	isSavingConfig: MutableState<Boolean>,
	periodCustom: MutableState<Boolean>,
	periodCustomMinutes: MutableState<Boolean>,
	recType: MutableState<DeviceConfig.RecordType>,
	blinking: MutableState<Boolean>,
	scheduled: MutableState<Boolean>,
	readOnlyFromEcl: Boolean,
	periodOptions: List<Int>,
	clockSkewDismissed: Boolean = false
) {
	// Checked first, so a busy mass write hides every other error.
	if (massWriteActive) {
		saveStatus.value = I18n.string(appLang, TrKey.MASS_CONFIG_BLOCKED_BUSY)
		return
	}
	// Расхождение часов ПК и логгера при «по времени»
	if (startType.value == DeviceConfig.StartType.TIME && !clockSkewDismissed) {
		val dt = deviceTime.value
		if (dt != null) {
			// The sign is dropped, so a logger clock 150 s ahead or behind both give 150, which
			// exceeds 120 and opens the dialog. With no device time the check is skipped.
			val skewSec = abs(Duration.between(dt, Instant.now()).seconds)
			if (skewSec > 120) {
				showClockSkewDialog.value = true
				return
			}
		}
	}
	val validationError = validateConfigBeforeWrite(
		manager = manager,
		appLang = appLang,
		hasStartDelay = hasStartDelay,
		name = name,
		startType = startType,
		alarmDate = alarmDate,
		alarmTime = alarmTime,
		stopDate = stopDate,
		stopTime = stopTime,
		deviceTime = deviceTime,
		startDelayMin = startDelayMin
	)
	if (validationError != null) {
		saveStatus.value = validationError
		return
	}
	// При смене периода записи сначала запрашивается подтверждение
	val period0FromInput = period.value.toIntOrNull() ?: cfg.period
	// Both periods are compared on their low 16 bits, so an input of 65537 equals a stored 1.
	val periodNorm = period0FromInput and 0xFFFF
	val oldPeriodNorm = cfg.period and 0xFFFF
	val intervalChanged = periodNorm != oldPeriodNorm
	if (intervalChanged) {
		showIntervalChangeConfirm.value = true
		return
	}
	// Set before launch so the flag already holds while the write runs. The finally block clears
	// it even if the commit throws or the coroutine is cancelled.
	isSavingConfig.value = true
	saveScope.launch {
		try {
			commitConfigToDevice(
				manager = manager,
				cfg = cfg,
				appLang = appLang,
				hasStartDelay = hasStartDelay,
				name = name,
				period = period,
				periodCustom = periodCustom,
				periodCustomMinutes = periodCustomMinutes,
				recType = recType,
				startType = startType,
				blinking = blinking,
				scheduled = scheduled,
				alarmDate = alarmDate,
				alarmTime = alarmTime,
				stopDate = stopDate,
				stopTime = stopTime,
				saveStatus = saveStatus,
				startDelayMin = startDelayMin,
				readOnlyFromEcl = readOnlyFromEcl,
				periodOptions = periodOptions
			)
		} finally {
			isSavingConfig.value = false
		}
	}
}
