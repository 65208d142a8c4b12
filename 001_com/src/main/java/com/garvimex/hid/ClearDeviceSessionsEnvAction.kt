package com.garvimex.hid

import com.garvimex.device.Device

/**
 * Host-side cleanup of the session state.
 *
 * Does nothing when the manager no longer holds [expected] or the training demo is active.
 */
internal suspend fun DeviceManager.clearDeviceSessionsIfExpected(expected: Device?) {
    // Identity check: if the manager has switched to another device meanwhile, that device's
    // sessions stay untouched.
    if (device !== expected) return
    if (trainingDemoActive()) return
    sessionOps.sessionsCountValue = 0
    sessionOps.sessionInfosValue = emptyList()
    instrument.clearHostMeasurementCaches()
    instrument.getFullInfoSuspend()
}
