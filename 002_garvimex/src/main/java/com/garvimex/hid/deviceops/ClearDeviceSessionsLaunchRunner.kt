/*
 * Starts a suspend clear job on the given scope only when a current device exists, and hands its
 * boolean result to an optional callback on the Main dispatcher.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object ClearDeviceSessionsLaunchRunner {
    /**
     * Launches session-clear work on background dispatcher and reports result on Main if requested.
     */
    fun launch(
        scope: CoroutineScope,
        currentDevice: () -> Device?,
        runBlocking: suspend () -> Boolean,
        onFinished: ((Boolean) -> Unit)? = null,
    ) {
        val device = currentDevice()
        // With no device the job never runs, but the callback still fires on Main with false.
        if (device == null) {
            onFinished?.let { cb ->
                scope.launch(Dispatchers.Main) { cb(false) }
            }
            return
        }
        scope.launch(Dispatchers.Default) {
            val ok = runBlocking()
            onFinished?.let { cb ->
                withContext(Dispatchers.Main) { cb(ok) }
            }
        }
    }
}
