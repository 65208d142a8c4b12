package com.garvimex.hid.deviceops

import com.garvimex.device.Device

/**
 * Зависимости запуска записи порогов: прибор, индикатор загрузки и два варианта записи.
 */
class HazardConfigWriteLaunchEnvironment(
    val requireDevice: () -> Device?,
    val setLoading: (Boolean) -> Unit,
    val setLastError: (String?) -> Unit,
    val writeLatchOnly: suspend () -> Boolean,
    val writeFullSession: suspend () -> Boolean,
)
