package com.garvimex.hid.deviceops

import java.time.Instant

/**
 * Dependencies for reading the device time (TIME_GET) and HID self-recovery after repeated
 * errors.
 */
class DeviceTimeReadEnvironment(
    val normalizeInProgress: () -> Boolean,
    val perform: () -> ByteArray,
    val setDeviceTime: (Instant) -> Unit,
    val resetTimeGetFailureStreak: () -> Unit,
    val markTimeGetFailureAndNeedSelfHeal: (Boolean) -> Boolean,
    val resetDeviceService: () -> Unit,
)
