/*
 * Suspends until the gateway's loading flow emits false.
 */
package com.garvimex.connect

import com.garvimex.device.DeviceGateway
import com.garvimex.device.isLoadingState
import kotlinx.coroutines.flow.first

/** Ожидает `isLoadingState == false`. */
internal suspend fun waitUntilNotLoadingDone(manager: DeviceGateway): Boolean {
    // first returns the element that matched, so a normal return is always false.
    return manager.isLoadingState().first { it == false }
}
