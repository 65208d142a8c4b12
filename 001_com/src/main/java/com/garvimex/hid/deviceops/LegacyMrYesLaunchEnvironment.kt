package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.hid.LoadingProgress

/**
 * Зависимости запуска сброса ошибок прибора: флаг нормализации, индикатор загрузки, сам сброс и
 * перечитывание прибора после него.
 */
class LegacyMrYesLaunchEnvironment(
    val setLoadingProgress: (LoadingProgress) -> Unit,
    val getLegacyNormalizeInProgress: () -> Boolean,
    val setLegacyNormalizeInProgress: (Boolean) -> Unit,
    val getDevice: () -> Device?,
    val setLoading: (Boolean) -> Unit,
    val legacyMainFormSaveMrYes: suspend () -> String,
    val refreshDeviceInfoAfterSave: suspend () -> Unit,
)
