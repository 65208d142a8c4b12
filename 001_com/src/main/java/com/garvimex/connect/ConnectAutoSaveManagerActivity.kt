package com.garvimex.connect

import com.garvimex.device.DeviceGateway
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// The activity flags that ConnectAutoSaveController.awaitManagerIdle polls, read from the
// gateway's own state at each access.

internal class ManagerActivity(val active: Boolean) {
    val isActive: Boolean get() = active
}

private fun activity(active: Boolean): StateFlow<ManagerActivity> = MutableStateFlow(ManagerActivity(active))

/** A device is being (re)loaded, e.g. after a USB path switch. */
internal val DeviceGateway.usbDeviceSessionSwitching: StateFlow<Boolean> get() = isLoadingState

/** A config write is talking to the device. */
internal val DeviceGateway.ioState: StateFlow<ManagerActivity>
    get() = activity(instrument.configWriteInProgress.value)

/** The full device info is being read after connect. */
internal val DeviceGateway.discoveryState: StateFlow<ManagerActivity>
    get() = activity(instrument.isFullInfoReadRunning())

/** A download with progress is shown. */
internal val DeviceGateway.gamStudioDownloadState: StateFlow<ManagerActivity>
    get() = activity(loadingProgress.value.isLoading)

/** Sessions are being read from the device. */
internal val DeviceGateway.sessionMultiDownloadState: StateFlow<ManagerActivity>
    get() = activity(instrument.sessionsLoadRunning.value)
