/*
 * Builds environment objects for four device operations: USB path state, USB switching, session
 * get and session load-apply. Each is a bundle of lambdas and method references over the manager's
 * state (usbHostState, sessionOps, sessionCacheOps, the data and loading fields and their flows,
 * hostSessionDataDeviceSerial), so the operations can read and change that state without holding
 * the manager. Each call builds a new object, and the lambdas read state when invoked, not when
 * built.
 */
package com.garvimex.hid

import com.garvimex.hid.deviceops.SessionGetEnvironment
import com.garvimex.hid.deviceops.SessionLoadApplyEnvironment
import com.garvimex.hid.deviceops.UsbPathStateEnvironment
import com.garvimex.hid.deviceops.UsbSwitchEnvironment

// Builders of the environment objects for the USB path state, USB switching, session get
// and session load-apply operations of a device manager, wiring each to the manager's state.

fun DeviceManager.usbPathStateEnv(): UsbPathStateEnvironment =
    UsbPathStateEnvironment(
        { trainingDemoActive() },
        usbHostState::setPaths,
        usbHostState::setActivePath,
        { DeviceService.Companion.getActiveHidPath() },
        usbHostState::setHints,
        usbHostState::pathSerialHints,
        usbHostState::updateHint,
        usbHostState::setStatuses,
        usbHostState::pathStatuses,
        usbHostState::updateStatus,
        usbHostState::setSessionCounts,
        usbHostState::pathSessionCounts,
        usbHostState::updateSessionCount,
        { paths -> instrument.requestUsbPathIdentityProbe(paths) },
    )

/**
 * isMonitoringLocked is true only when online monitoring is enabled and its owner path equals the
 * given path. Stopping passes resetProgress = false and exitModeIfEmpty = true.
 */
fun DeviceManager.usbSwitchEnv(): UsbSwitchEnvironment =
    UsbSwitchEnvironment(
        getActiveHidPath = { DeviceService.Companion.getActiveHidPath() },
        isMonitoringLocked = { path -> onlineOps.monitoringEnabled && onlineOps.ownerHidPath == path },
        stopOnlineMonitoring = { online.stopOnlineMonitoringSuspend(resetProgress = false, exitModeIfEmpty = true) },
        clearOnlineHistory = { online.clearOnlineHistory() },
        setActiveHidPath = { path -> DeviceService.Companion.setActiveHidPath(path) },
    )

/**
 * The two clear callbacks differ: clearSessionDetails empties the session infos and the cache and
 * forgets the host serial, while clearSessionInfos only empties the infos. setLoadingFlag(false)
 * also resets progress to an empty LoadingProgress.
 */
fun DeviceManager.sessionGetEnv(): SessionGetEnvironment =
    SessionGetEnvironment(
        isDemoMode = { trainingDemoActive() },
        cache = sessionCacheOps,
        getSessionsCount = { sessionOps.sessionInfosValue.size },
        clearErrorMessage = { sessionOps.clearError() },
        clearSessionDetails = {
            sessionOps.sessionInfosValue = emptyList()
            sessionCacheOps.clear()
            hostSessionDataDeviceSerial = null
        },
        clearSessionInfos = { sessionOps.sessionInfosValue = emptyList() },
        setSessionsCount = { v -> sessionOps.sessionsCountValue = v },
        setDataState = { v ->
            data = v
            _dataFlow.value = v
        },
        setLoadingProgressEmpty = { _loadingProgress.value = LoadingProgress() },
        setLoadingFlag = { v ->
            loading = v
            _isLoadingState.value = v
            if (!v) _loadingProgress.value = LoadingProgress()
        },
        loadSessionsDataImpl = { loadData, selected, isManual ->
            instrument.loadSessionsDataImpl(loadData, selected, isManual)
        },
        setErrorMessage = { msg -> sessionOps.recordError(msg) },
    )

/**
 * A null data or lastMeasure in the result keeps the current value. hostSessionDataDeviceSerial is
 * always overwritten, so a null serial in the result clears it.
 */
fun DeviceManager.sessionLoadApplyEnv(): SessionLoadApplyEnvironment =
    SessionLoadApplyEnvironment(
        getDevice = { device },
        getCurrentData = { data },
        getSessionInfos = { sessionOps.sessionInfosValue },
        getHostSessionDataDeviceSerial = { hostSessionDataDeviceSerial },
        sessionLoadEnv = { sessionLoadEnv() },
        applySessionLoadResult = { out ->
            if (out.data != null) {
                // The field and the flow are set together, so readers of either one see the same
                // data.
                data = out.data
                _dataFlow.value = out.data
            }
            if (out.lastMeasure != null) _lastMeasure.value = out.lastMeasure
            hostSessionDataDeviceSerial = out.hostSessionDataDeviceSerial
        },
        setLoadingFlag = { v ->
            loading = v
            _isLoadingState.value = v
            if (!v) _loadingProgress.value = LoadingProgress()
        },
    )
