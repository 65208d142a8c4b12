/*
 * These extension functions build environment objects for the device operations, each one a set of
 * lambdas that read or write the DeviceManager's fields, flows and helpers. The lambdas read state
 * only when they are invoked, so an environment reflects the manager as it is when the operation
 * runs, not when the environment was built. Some builders nest others: the latch clear launch
 * environment builds a latch clear environment on demand, and the disconnect environment hands a
 * fresh reset environment to DeviceConnectOps.resetHostState.
 */
package com.garvimex.hid

import com.garvimex.hid.deviceops.AdjustRefreshEnvironment
import com.garvimex.hid.deviceops.DeviceConnectEnvironment
import com.garvimex.hid.deviceops.DeviceConnectOps
import com.garvimex.hid.deviceops.DeviceDisconnectEnvironment
import com.garvimex.hid.deviceops.DeviceResetEnvironment
import com.garvimex.hid.deviceops.HazardConfigWriteEnvironment
import com.garvimex.hid.deviceops.HazardLatchClearEnvironment
import com.garvimex.hid.deviceops.HazardLatchClearLaunchEnvironment
import com.garvimex.hid.deviceops.LegacyMrYesLaunchEnvironment
import com.garvimex.hid.deviceops.schedulePostConnectDeviceTimeRead

// Builders that wire the state of a DeviceManager into the environments used by the device operations.
internal fun DeviceManager.legacyMrYesLaunchEnv(): LegacyMrYesLaunchEnvironment =
    LegacyMrYesLaunchEnvironment(
        setLoadingProgress = { _loadingProgress.value = it },
        getLegacyNormalizeInProgress = { legacyOps.normalizeInProgress },
        setLegacyNormalizeInProgress = { legacyOps.normalizeInProgress = it },
        getDevice = { device },
        setLoading = {
            loading = it
            _isLoadingState.value = it
            // Progress is reset once loading ends
            if (!it) {
                // The plain loading field and the observed _isLoadingState flow are set together
                // so they agree, and the default LoadingProgress means the next run starts from
                // fresh values rather than the last run's progress.
                _loadingProgress.value = LoadingProgress()
            }
        },
        legacyMainFormSaveMrYes = { legacy.legacyMainFormSaveMrYesFlowBlocking() },
        refreshDeviceInfoAfterSave = { instrument.getFullInfoSuspend() },
    )

/**
 * Clearing the session caches here resets three things together: the session cache, the remembered
 * host session serial and the host measurement caches. setDevice writes the manager's device field
 * directly, replacing the current device.
 */
internal fun DeviceManager.adjustRefreshEnv(): AdjustRefreshEnvironment =
    AdjustRefreshEnvironment(
        getDevice = { device },
        getAdjustPayload = { instrument.readAdjustPayload() },
        setDevice = { device = it },
        clearSessionCaches = {
            sessionCacheOps.clear()
            hostSessionDataDeviceSerial = null
            instrument.clearHostMeasurementCaches()
        },
        refreshOnlineLastMeasure = { online.refreshLastMeasure() },
    )

/**
 * This environment carries the write step and its guards together: the write permission check,
 * turning the device off for the catalog write, recording the error in
 * instrument.lastConfigWriteError and reloading the session catalog through readSessionInfos. The
 * order of these steps is set by the operation that uses the environment.
 */
internal fun DeviceManager.hazardConfigWriteEnv(): HazardConfigWriteEnvironment =
    HazardConfigWriteEnvironment(
        setLoadingProgress = { _loadingProgress.value = it },
        isConfigWriteAllowed = { instrument.isConfigWriteAllowed() },
        setLastConfigWriteError = { instrument.lastConfigWriteError = it },
        getDevice = { device },
        ensureDeviceOffForDataCatalogWrite = { ensureDeviceOffForDataCatalogWrite() },
        clearMftLikeLegacy = { instrument.clearMftLikeLegacy() },
        clearHostMeasurementCaches = { instrument.clearHostMeasurementCaches() },
        getMem = { instrument.readSessionInfos(it) },
        setSessionCatalog = { sessionOps.catalog = it },
        writeConfig = { instrument.writeConfig() },
        refreshHazardLatchAlert = { hazard.refreshHazardLatchAlert() },
    )

/**
 * Only the device, a config write and an alert refresh are exposed, without the loading and
 * catalog hooks of the full config write environment.
 */
internal fun DeviceManager.hazardLatchClearEnv(): HazardLatchClearEnvironment =
    HazardLatchClearEnvironment(
        getDevice = { device },
        writeConfig = { instrument.writeConfig() },
        refreshHazardLatchAlert = { hazard.refreshHazardLatchAlert() },
    )

/**
 * hazardClearEnv builds a new HazardLatchClearEnvironment on each call instead of holding one.
 */
internal fun DeviceManager.hazardLatchClearLaunchEnv(): HazardLatchClearLaunchEnvironment =
    HazardLatchClearLaunchEnvironment(
        getDevice = { device },
        hazardClearEnv = { hazardLatchClearEnv() },
    )

/**
 * The online lifecycle job is cancelled and then nulled, so a later check finds no job. Session
 * clearing resets _loadingProgress but leaves the loading flag as it is.
 */
internal fun DeviceManager.deviceResetEnv(): DeviceResetEnvironment =
    DeviceResetEnvironment(
        stopOnlineMonitoring = { online.stopOnlineMonitoring(preserveHostBleSession = false, userRequested = true) },
        cancelOnlineLifecycleJob = {
            onlineLifecycleJob?.cancel()
            onlineLifecycleJob = null
        },
        cancelDeviceStatusWatch = { online.cancelDeviceStatusWatch() },
        clearStopOnDeviceOff = { onlineOps.lastStopRequestedOff = false },
        clearOnlineHistory = { online.clearOnlineHistory() },
        clearDeviceAndTelemetryStreams = {
            device = null
            _lastMeasure.value = null
            _deviceTime.value = null
        },
        clearSessionState = {
            sessionOps.sessionsCountValue = 0
            sessionOps.sessionInfosValue = emptyList()
            _dataFlow.value = null
            _loadingProgress.value = LoadingProgress()
            sessionCacheOps.clear()
            hostSessionDataDeviceSerial = null
        },
        legacyResetOnDeviceDisconnect = { legacyOps.resetOnDeviceDisconnect() },
        clearHazardChartViolations = { hazardOps.chartViolationThresholds = emptyList() },
    )

/**
 * Compared with the reset environment, this clearing also nulls data but leaves device and
 * _deviceTime untouched. On the legacy side it only drops the keep-sessions choice and the pending
 * decision instead of calling resetOnDeviceDisconnect.
 */
internal fun DeviceManager.deviceConnectEnv(): DeviceConnectEnvironment =
    DeviceConnectEnvironment(
        isTrainingDemoActive = { trainingDemo.deferUsbConnect() },
        clearOfflineDeviceReadingState = { ecl.clearOfflineDevice() },
        clearDeviceAndSessionStreams = {
            data = null
            _dataFlow.value = null
            sessionOps.sessionInfosValue = emptyList()
            sessionOps.sessionsCountValue = 0
            sessionCacheOps.clear()
            hostSessionDataDeviceSerial = null
            _lastMeasure.value = null
        },
        resetLegacyOnDeviceDisconnect = {
            legacyOps.userChoseKeepSessions = false
            legacyOps.pendingDecision = null
        },
        clearHazardChartViolations = { hazardOps.chartViolationThresholds = emptyList() },
        legacyNormalizeInProgress = { legacyOps.normalizeInProgress },
        scheduleTimeSync = {
            scope.schedulePostConnectDeviceTimeRead {
                // The demo check runs inside the scheduled block, so it is evaluated when the read
                // fires rather than when it is scheduled. If a training demo became active in
                // between, the device time read is skipped.
                if (!trainingDemoActive()) {
                    instrument.getDeviceTime(true)
                }
            }
        },
        launchDeviceStatusWatch = { online.launchDeviceStatusWatch() },
    )

/**
 * A fresh deviceResetEnv is built for each reset, so the disconnect path uses the same clearing
 * hooks as an explicit reset.
 */
internal fun DeviceManager.deviceDisconnectEnv(): DeviceDisconnectEnvironment =
    DeviceDisconnectEnvironment(
        isTrainingDemoActiveForDisconnect = { trainingDemo.deferUsbDisconnect() },
        legacyNormalizeInProgress = { legacyOps.normalizeInProgress },
        resetStateOnDisconnect = { DeviceConnectOps.resetHostState(deviceResetEnv()) },
    )
