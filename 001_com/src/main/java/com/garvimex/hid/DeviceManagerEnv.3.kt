/*
 * Builds the environment objects that the deviceops runners use to reach DeviceManager state, each
 * one a bundle of lambdas. The lambdas capture the manager, so they read and write the instrument,
 * onlineOps, sessionOps and loading-progress fields when they are called, not when the environment
 * is built. The environments also call each other. Config verification builds a fresh
 * adjustRefreshEnv on a set error. The online start env builds a fresh hydrate env each time
 * hydration is requested.
 */
package com.garvimex.hid

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.OnlinePrefs
import com.garvimex.common.Platform
import com.garvimex.common.currentPlatform
import com.garvimex.device.data.LastMeasure
import com.garvimex.device.masswrite.MassConfigWriteController
import com.garvimex.hid.deviceops.AdjustRefreshOps
import com.garvimex.hid.deviceops.ConfigWriteEnvironment
import com.garvimex.hid.deviceops.OnlineRecordingSyncEnvironment
import com.garvimex.hid.deviceops.OnlineSessionHydrateEnvironment
import com.garvimex.hid.deviceops.OnlineSessionHydrateRunner
import com.garvimex.hid.deviceops.OnlineStartEnvironment

/**
 * Write failures are recorded in instrument.lastConfigWriteError. The payload is sent in chunks
 * with the WRT_CONFIG command and a Windows flag. After the write, verification rereads the adjust
 * payload. If that fails with a set error, it refreshes from the device using the written config.
 * Device presentation listeners are notified only when verification returns true.
 */
internal fun DeviceManager.configWriteEnv(): ConfigWriteEnvironment = ConfigWriteEnvironment(
    clearLastError = { instrument.lastConfigWriteError = null },
    setLastError = { msg -> instrument.lastConfigWriteError = msg },
    hasLegacyConflict = { DeviceService.hasLegacyProcessConflict() },
    readConfigWriteAllowed = { instrument.isConfigWriteAllowed },
    getDevice = { device },
    writePayload = { config ->
        configOps.writePayloadInChunks(
            cmd = UsbCommands.WRT_CONFIG.value,
            config = config,
            isWindows = currentPlatform == Platform.WINDOWS,
            perform = { instrument.perform(it) }
        )
    },
    verifyAfterWrite = { dev, writtenConfig ->
        configOps.verifyAfterConfigWrite(
            dev = dev,
            readAdjustPayload = { instrument.readAdjustPayload() },
            refreshFromDeviceAfterSetError = {
                AdjustRefreshOps.refreshFromDevice(
                    env = adjustRefreshEnv(),
                    writtenConfigForSetError = writtenConfig
                )
            },
            verifyFailedMessage = "Не удалось перечитать юстировку после записи конфигурации."
        ).also { ok ->
            if (ok) publishDevicePresentationChanged()
        }
    },
    withTransaction = { dev, action ->
        withConnectedDeviceTransaction(dev, action)
    },
)

/**
 * clearDeviceSessionCache resets three things together: the session info list, the session cache
 * and hostSessionDataDeviceSerial. loadSessionsDataForCurrentDevice always passes false and null
 * as its first two arguments, so only the force flag varies between callers.
 */
internal fun DeviceManager.onlineRecordingSyncEnv(): OnlineRecordingSyncEnvironment = OnlineRecordingSyncEnvironment(
    isMonitoringActiveForActiveDevice = { online.isMonitoringActiveForActiveDevice() },
    uiPausedWithDeviceOn = { onlineOps.uiPausedWithDeviceOn },
    lastStopSavedToDevice = { onlineOps.lastStopSavedToDevice },
    historyNotEmpty = { onlineOps.history.isNotEmpty() },
    clearUiPausedFlags = {
        onlineOps.uiPausedWithDeviceOn = false
        onlineOps.uiPaused = false
    },
    setLastStopSavedToDevice = { onlineOps.lastStopSavedToDevice = true },
    recomputeMonitoringPhase = { online.recomputeMonitoringPhase() },
    clearDeviceSessionCache = {
        sessionOps.sessionInfosValue = emptyList()
        sessionCacheOps.clear()
        hostSessionDataDeviceSerial = null
    },
    loadSessionsDataForCurrentDevice = { force -> instrument.loadSessionsDataImpl(false, null, force) },
)

/**
 * intervalSec is fixed when the environment is built, and coercedIntervalSec returns it unchanged.
 * joinOnlineLifecycleJob returns at once when no lifecycle job exists.
 * markMonitoringOwnedByThisDevice stores the owner path before it sets monitoringEnabled.
 */
internal fun DeviceManager.onlineStartEnv(intervalSec: Int): OnlineStartEnvironment = OnlineStartEnvironment(
    trainingDemoActive = { trainingDemoActive() },
    massConfigWriteActive = { MassConfigWriteController.isActive() },
    coercedIntervalSec = { intervalSec },
    readActiveHidPath = { DeviceService.activeHidPath },
    device = { device },
    readMonitoringEnabled = { onlineOps.monitoringEnabled },
    readOwnerHidPath = { onlineOps.ownerHidPath },
    joinOnlineLifecycleJob = { onlineLifecycleJob?.join() },
    setOnlinePollIntervalMs = { sec -> online.setOnlinePollInterval(sec) },
    setLastStopRequestedOff = { onlineOps.lastStopRequestedOff = it },
    markMonitoringOwnedByThisDevice = { path ->
        onlineOps.ownerHidPath = path
        onlineOps.monitoringEnabled = true
    },
    hydrateSessionsIfNeeded = { OnlineSessionHydrateRunner.hydrateIfNeeded(onlineSessionHydrateEnv()) },
    launchOnlinePollingLoop = { online.launchOnlinePollingLoop() },
    refreshLastMeasure = { online.refreshLastMeasure() },
    recomputeMonitoringPhase = { online.recomputeMonitoringPhase() },
)



/**
 * readSessionMeasurements returns null without touching the device when there is no device or the
 * device has no adjust data. Otherwise it reads through the fast transport path.
 */
internal fun DeviceManager.onlineSessionHydrateEnv(): OnlineSessionHydrateEnvironment = OnlineSessionHydrateEnvironment(
    device = { device },
    readOnlineHistory = { onlineOps.history },
    fetchLastMeasure = { dev ->
        runCatching {
            // Because this runs inside runCatching, any exception from the GET_MEASURE_LAST
            // request or from LastMeasure.makeWith becomes a null last measure instead of
            // propagating.
            LastMeasure.makeWith(
                dev,
                instrument.perform(instrument.makeReport(UsbCommands.GET_MEASURE_LAST))
            )
        }.getOrNull()
    },
    setLastMeasure = { _lastMeasure.value = it },
    readSessionInfosFromDevice = { dev -> instrument.readSessionInfos(dev) },
    readSessionMeasurements = { sessions, builder, onProgress ->
        device?.adjust?.let { adjust ->
            sessionHidReadOps.readSessionMeasurements(
                sessionInfos = sessions,
                adjust = adjust,
                isWindows = currentPlatform == Platform.WINDOWS,
                perform = { transport.performReportFast(it) },
                builder = builder,
                onProgress = onProgress,
            )
        }
    },
    setOnlineHistory = { onlineOps.history = it },
    setHistoryHydrating = { loading ->
        onlineOps.historyHydrating = loading
        if (!loading && _loadingProgress.value.message.startsWith("Online:")) {
            // Progress is cleared only if the current message starts with "Online:", so a message
            // set by another operation survives. For example, if loading is false and the message
            // is "Reading sessions", the progress is left as it is.
            _loadingProgress.value = LoadingProgress()
        } else if (loading) {
            // Starting hydration overwrites whatever progress is currently shown with the
            // localized history-loading message.
            _loadingProgress.value = LoadingProgress(
                loading = true,
                message = I18n.deviceString(TrKey.ONLINE_LOADING_HISTORY_MSG),
            )
        }
    },
    setLoadingProgress = { _loadingProgress.value = it },
    hydrateSessionOnStart = { OnlinePrefs.hydrateSessionOnStart() },
)
