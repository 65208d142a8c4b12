/*
 * Polls every 200 ms until USB session reads unblock (true), or returns false as soon as target
 * stops matching the manager's current session.
 */
package com.garvimex.connect

import com.garvimex.common.applyLegacyRecordingOnConnectAutoAction
import com.garvimex.device.DeviceGateway
import kotlinx.coroutines.delay

internal suspend fun waitWhileBusyOk(
    target: UsbSessionTarget,
    manager: DeviceGateway,
): Boolean {
    while (true) {
        // Checked first, so a stale target returns false even when reads are already unblocked.
        if (!target.isCurrent(manager)) return false
        applyLegacyRecordingOnConnectAutoAction(manager.legacy)
        if (!manager.isUsbSessionReadBlocked()) return true
        delay(200L)
    }
}
