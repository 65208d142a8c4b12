/*
 * Suspends until the gateway's loading flow emits true.
 */
package com.garvimex.connect

import com.garvimex.device.DeviceGateway
import com.garvimex.device.isLoadingState
import kotlinx.coroutines.flow.first

/** Ожидает `isLoadingState == true`. */
internal suspend fun waitUntilNotLoadingStarted(manager: DeviceGateway): Boolean {
    // first returns the element that matched, so a normal return is always true.
    return manager.isLoadingState().first { it == true }
}
