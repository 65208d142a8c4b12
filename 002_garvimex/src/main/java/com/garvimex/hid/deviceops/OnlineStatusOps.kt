/*
 * Each entry point looks up the current device, records its status, runs the matching
 * OnlineStatusHidOps operation with the environment's perform and report builders, and calls
 * onDeviceStatusChanged only if the status differs afterwards. When there is no current device, it
 * returns false without calling the HID layer or the callback.
 */
package com.garvimex.hid.deviceops

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Wrapper над [OnlineStatusHidOps]: принимает [OnlineStatusEnvironment] исполнителя,
 * сам формирует итоговый `onDeviceStatusChanged` через diff до/после.
 */
@StabilityInferred(parameters = 1)
object OnlineStatusOps {

    /** Возвращает Boolean completed. */
    suspend fun ensureOn(env: OnlineStatusEnvironment): Boolean {
        val device = env.currentDevice() ?: return false
        // The status is saved before the HID call so that any change made inside the call shows up
        // in the comparison below.
        val before = device.status
        val ok = OnlineStatusHidOps.ensureOn(device, env.perform, env.makeReport, env.makeStatusReport)
        // The callback does not depend on the outcome: the HID result is returned either way.
        if (device.status != before) env.onDeviceStatusChanged()
        return ok
    }

    /** Возвращает Boolean completed. */
    suspend fun ensureOff(env: OnlineStatusEnvironment): Boolean {
        val device = env.currentDevice() ?: return false
        val before = device.status
        val ok = OnlineStatusHidOps.ensureOff(device, env.perform, env.makeReport, env.makeStatusReport)
        if (device.status != before) env.onDeviceStatusChanged()
        return ok
    }

    /** Возвращает Boolean completed. */
    suspend fun ensureWait(env: OnlineStatusEnvironment): Boolean {
        val device = env.currentDevice() ?: return false
        val before = device.status
        val ok = OnlineStatusHidOps.ensureWait(device, env.perform, env.makeReport, env.makeStatusReport)
        if (device.status != before) env.onDeviceStatusChanged()
        return ok
    }
}
