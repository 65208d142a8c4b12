/*
 * Runs a supplied suspend operation on a device on Dispatchers.Default and passes its Boolean
 * result to an optional callback on Dispatchers.Main.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object ClearDeviceSessionsLaunchRunner {
    fun launch(
        scope: CoroutineScope,
        device: Device?,
        runBlocking: suspend (Device) -> Boolean,
        onFinished: ((Boolean) -> Unit)? = null,
    ) {
        // With no device the operation is skipped, and the callback still gets false on Main.
        if (device == null) {
            onFinished?.let { callback ->
                scope.launch(Dispatchers.Main) { callback(false) }
            }
            return
        }
        scope.launch(Dispatchers.Default) {
            val ok = runBlocking(device)
            onFinished?.let { callback ->
                withContext(Dispatchers.Main) { callback(ok) }
            }
        }
    }
}
