package com.garvimex.hid.deviceops

import com.garvimex.logging.AppLogger

/** Чтение статуса с устройства через HID и обновление состояния. */
object DeviceStatusReadOps {

    fun refreshFromHid(env: DeviceStatusReadEnvironment) {
        // A read or parse failure propagates and leaves the stored status unchanged.
        val status = env.parseStatus(env.performStatusReport())
        AppLogger.debug("Device", "Update device status: $status")
        env.applyStatus(status)
    }
}
