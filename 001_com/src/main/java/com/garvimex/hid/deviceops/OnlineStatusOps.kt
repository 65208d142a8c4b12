/*
 * Switches the current device's online status on, off or to a wait state. Each method resolves the
 * device and hands it to OnlineStatusHidOps with the environment's perform and report builders. It
 * notifies the environment only when the device's status differs afterwards.
 */
package com.garvimex.hid.deviceops

object OnlineStatusOps {
    suspend fun ensureOn(env: OnlineStatusEnvironment): Boolean {
        // With no current device, the method returns false and never calls the HID operation or
        // the callback.
        val dev = env.currentDevice() ?: return false
        // The status is captured first so that a change made inside OnlineStatusHidOps shows up
        // when it is compared afterwards.
        val beforeStatus = dev.status
        val ok = OnlineStatusHidOps.ensureOn(
            device = dev,
            perform = env.perform,
            makeReport = env.makeReport,
            makeStatusReport = env.makeStatusReport,
        )
        // The callback fires only on an actual change, whatever the value of ok.
        if (dev.status != beforeStatus) {
            env.onDeviceStatusChanged()
        }
        return ok
    }

    suspend fun ensureOff(env: OnlineStatusEnvironment): Boolean {
        val dev = env.currentDevice() ?: return false
        val beforeStatus = dev.status
        val ok = OnlineStatusHidOps.ensureOff(
            device = dev,
            perform = env.perform,
            makeReport = env.makeReport,
            makeStatusReport = env.makeStatusReport,
        )
        if (dev.status != beforeStatus) {
            env.onDeviceStatusChanged()
        }
        return ok
    }

    suspend fun ensureWait(env: OnlineStatusEnvironment): Boolean {
        val dev = env.currentDevice() ?: return false
        val beforeStatus = dev.status
        val ok = OnlineStatusHidOps.ensureWait(
            device = dev,
            perform = env.perform,
            makeReport = env.makeReport,
            makeStatusReport = env.makeStatusReport,
        )
        if (dev.status != beforeStatus) {
            env.onDeviceStatusChanged()
        }
        return ok
    }
}
