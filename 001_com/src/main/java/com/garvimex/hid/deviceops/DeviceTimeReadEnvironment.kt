package com.garvimex.hid.deviceops

import java.time.Instant

/**
 * Зависимости чтения времени прибора (TIME_GET) и самовосстановления HID после повторных
 * ошибок.
 */
class DeviceTimeReadEnvironment(
    val normalizeInProgress: () -> Boolean,
    val perform: () -> ByteArray,
    val setDeviceTime: (Instant) -> Unit,
    val resetTimeGetFailureStreak: () -> Unit,
    val markTimeGetFailureAndNeedSelfHeal: (Boolean) -> Boolean,
    val resetDeviceService: () -> Unit,
)
