/*
 * Waits for the gateway to go idle, polling every 200 ms after an initial 350 ms until no legacy
 * decision is pending and nothing is loading.
 */
package com.garvimex.connect

import com.garvimex.common.applyLegacyRecordingOnConnectAutoAction
import com.garvimex.device.DeviceGateway
import kotlinx.coroutines.delay

private suspend fun awaitManagerIdleOk(expectSerial: Int?, manager: DeviceGateway): Boolean {
    delay(350)
    while (true) {
        // A missing device also returns false when a serial is expected, since null never equals
        // it.
        if (expectSerial != null && manager.device?.serialNumber != expectSerial) {
            return false
        }
        applyLegacyRecordingOnConnectAutoAction(manager.legacy)
        val decision = manager.legacy.pendingLegacyNonOffDecision.value != null
        val loading = manager.isLoadingState.value
        if (!decision && !loading) break
        delay(200)
    }
    return true
}
