/*
 * Waits until the connected USB device is free to read, requests all sessions once if the cache is
 * incomplete, then reports the outcome. The gateway overload turns a DeviceGateway and target into
 * plain lambdas for the core wait.
 */
package com.garvimex.connect

import com.garvimex.device.DeviceGateway
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 600,000 ms is ten minutes; once it passes, the whole wait returns TimedOut.
 */
private const val USB_SESSION_DOWNLOAD_TIMEOUT_MS = 600_000L

internal suspend fun awaitUsbSessions(
    manager: DeviceGateway,
    target: UsbSessionTarget,
): UsbSessionDownloadResult =
    awaitUsbSessions(
        isCurrentDevice = { target.isCurrent(manager) },
        isReadBlocked = {
            manager.isUsbSessionReadBlocked()
        },
        hasCompleteData = manager.ecl::isFullSessionDataCached,
        requestAllSessions = { manager.instrument.getSessions(true) },
    )

/** Blocked while loading, a full info read, a session load, a config write or a pending legacy decision is in progress. */
internal fun DeviceGateway.isUsbSessionReadBlocked(): Boolean =
    isLoadingState.value ||
        instrument.isFullInfoReadRunning() ||
        instrument.sessionsLoadRunning.value ||
        instrument.configWriteInProgress.value ||
        legacy.pendingLegacyNonOffDecision.value != null

internal suspend fun awaitUsbSessions(
    isCurrentDevice: () -> Boolean,
    isReadBlocked: () -> Boolean,
    hasCompleteData: () -> Boolean,
    requestAllSessions: () -> Unit,
): UsbSessionDownloadResult =
    withTimeoutOrNull(USB_SESSION_DOWNLOAD_TIMEOUT_MS) {
        // Sessions are requested only after any running read or write finishes; polling also ends
        // early if the device stops being current.
        awaitUnblocked(isCurrentDevice, isReadBlocked)
        if (!isCurrentDevice()) return@withTimeoutOrNull UsbSessionDownloadResult.Disconnected
        if (!hasCompleteData()) {
            requestAllSessions()
            awaitUnblocked(isCurrentDevice, isReadBlocked)
        }
        when {
            // Disconnection is checked before completeness, so a lost device reports Disconnected
            // even when its data is cached.
            !isCurrentDevice() -> UsbSessionDownloadResult.Disconnected
            hasCompleteData() -> UsbSessionDownloadResult.Ready
            else -> UsbSessionDownloadResult.Incomplete
        }
    } ?: UsbSessionDownloadResult.TimedOut

private suspend fun awaitUnblocked(
    isCurrentDevice: () -> Boolean,
    isReadBlocked: () -> Boolean,
) {
    // Polls every 200 ms, so callers recheck currency afterwards.
    while (isCurrentDevice() && isReadBlocked()) {
        delay(200)
    }
}
