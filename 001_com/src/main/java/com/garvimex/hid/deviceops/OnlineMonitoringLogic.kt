package com.garvimex.hid.deviceops

import com.garvimex.device.DeviceStatus

/**
 * Pure online monitoring logic (no HID, no state).
 */
object OnlineMonitoringLogic {

    /**
     * Poll interval, seconds (1..60). A requested interval of 0 or less means "auto":
     * the device recording period is used; without a device or config the period is 0, then 1 s.
     */
    fun resolvePollIntervalSec(devicePeriodSec: Int, requestedSec: Int): Int {
        val sec = if (requestedSec > 0) requestedSec else devicePeriodSec
        return sec.coerceIn(1, 60)
    }

    /** Leaving recording (ON → not ON) stops the session on the device, so it needs confirmation. */
    fun deviceStatusChangeNeedsRecordingConfirm(from: DeviceStatus, to: DeviceStatus): Boolean =
        from == DeviceStatus.ON && to != DeviceStatus.ON
}
