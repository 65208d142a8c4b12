/*
 * Builds, as extension functions on DeviceManager, the environment objects that the device
 * operation helpers receive. Each environment bundles lambdas that read or write the manager's
 * state (device, data and _dataFlow, _loadingProgress, session catalog and cache, online ops, host
 * USB state) or send HID reports through instrument. Most lambdas read that state when they are
 * called, not when the environment is built, so an environment kept for a while still sees the
 * current device and flags. The facade builders nest these environments: some are built at once,
 * and others are passed as factories so they are rebuilt on each use. Status and config changes go
 * through publishDevicePresentationChanged so the host USB list stays in step with the connected
 * device.
 */
package com.garvimex.hid

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.OnlinePrefs
import com.garvimex.common.Platform
import com.garvimex.common.currentPlatform
import com.garvimex.common.getCurrentPlatform
import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.LastMeasure
import com.garvimex.device.hidFileCtrlParamWireBytes
import com.garvimex.device.masswrite.MassConfigWriteController
import com.garvimex.hid.deviceops.ActiveHidSwitchEnvironment
import com.garvimex.hid.deviceops.AdjustRefreshOps
import com.garvimex.hid.deviceops.AdjustWriteEnvironment
import com.garvimex.hid.deviceops.ConfigPublicFacadeEnvironment
import com.garvimex.hid.deviceops.ConfigWriteEnvironment
import com.garvimex.hid.deviceops.DeviceConnectOps
import com.garvimex.hid.deviceops.DeviceHidBridgeEnvironment
import com.garvimex.hid.deviceops.DeviceInstrumentFacadeEnvironment
import com.garvimex.hid.deviceops.DeviceMeasureEnvironment
import com.garvimex.hid.deviceops.DeviceStatusReadEnvironment
import com.garvimex.hid.deviceops.DeviceTimeLaunchEnvironment
import com.garvimex.hid.deviceops.EclLoadEnvironment
import com.garvimex.hid.deviceops.EclManagerFacadeEnvironment
import com.garvimex.hid.deviceops.EclSaveEnvironment
import com.garvimex.hid.deviceops.EclSaveWhenReadyEnvironment
import com.garvimex.hid.deviceops.EclSaveWhenReadyLaunchEnvironment
import com.garvimex.hid.deviceops.HazardConfigWriteLaunchEnvironment
import com.garvimex.hid.deviceops.HazardManagerFacadeEnvironment
import com.garvimex.hid.deviceops.HostMeasurementCacheEnvironment
import com.garvimex.hid.deviceops.LegacyHidBlockingEnvironment
import com.garvimex.hid.deviceops.LegacyManagerFacadeEnvironment
import com.garvimex.hid.deviceops.LegacyMrYesEnvironment
import com.garvimex.hid.deviceops.LegacyMrYesHelpers
import com.garvimex.hid.deviceops.OnlineAutoStartEnvironment
import com.garvimex.hid.deviceops.OnlineDeviceStatusChangeEnvironment
import com.garvimex.hid.deviceops.OnlineDeviceStatusReactionEnvironment
import com.garvimex.hid.deviceops.OnlineDeviceStatusWatchEnvironment
import com.garvimex.hid.deviceops.OnlineManagerFacadeEnvironment
import com.garvimex.hid.deviceops.OnlinePhaseEnvironment
import com.garvimex.hid.deviceops.OnlinePollingEnvironment
import com.garvimex.hid.deviceops.OnlinePollingRunner
import com.garvimex.hid.deviceops.OnlineRecordingSyncEnvironment
import com.garvimex.hid.deviceops.OnlineRecordingSyncRunner
import com.garvimex.hid.deviceops.OnlineSessionHydrateEnvironment
import com.garvimex.hid.deviceops.OnlineSessionHydrateRunner
import com.garvimex.hid.deviceops.OnlineStartEnvironment
import com.garvimex.hid.deviceops.OnlineStatusHidOps
import com.garvimex.hid.deviceops.SessionGetEnvironment
import com.garvimex.hid.deviceops.SessionLoadApplyEnvironment
import com.garvimex.hid.deviceops.SessionLoadEnvironment
import com.garvimex.hid.deviceops.SessionSnapshotEnvironment
import com.garvimex.hid.deviceops.SessionSnapshotOps
import com.garvimex.hid.deviceops.UsbPathStateEnvironment
import com.garvimex.hid.deviceops.UsbPathStateOps
import com.garvimex.hid.deviceops.UsbSwitchEnvironment
import com.garvimex.hid.deviceops.UsbTransportEnvironment
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.delay

/**
 * The revision is bumped before either null check, so listeners are told of a change even with no
 * device or no active HID path. The hint and status for the path are updated only when both are
 * present. The label is the trimmed name, or typeTitle when the trimmed name is empty: name "  "
 * with typeTitle "Meter" and serial 42 gives the hint "Meter · SN 42".
 */
internal fun DeviceManager.publishDevicePresentationChanged() {
    core.bumpDevicePresentationRevision()
    val dev = device ?: return
    val hid = DeviceService.activeHidPath ?: return
    val label = dev.name.trim().ifEmpty { dev.typeTitle }
    usbHostState.updateHint(hid, "$label · SN ${dev.serialNumber}")
    usbHostState.updateStatus(hid, dev.status)
}

/**
 * Reads the demo's current state value on each call. Many lambdas below use it to keep demo mode
 * apart from real HID work.
 */
fun DeviceManager.trainingDemoActive(): Boolean = trainingDemo.isActive.value

/**
 * Wires session catalog and measurement loading to the manager. The Windows check is made on each
 * measurement read, and that read goes through the transport's fast report path using the
 * builder's own deviceAdjust. Loading progress is written straight into _loadingProgress.
 * isCurrentDevice needs the same Device instance, by identity, with no demo running, so results
 * loaded for a device that has since been replaced are not treated as current.
 */
internal fun DeviceManager.sessionLoadEnv(): SessionLoadEnvironment = SessionLoadEnvironment(
    sessionOps = sessionOps,
    sessionCacheOps = sessionCacheOps,
    onProgress = { p -> _loadingProgress.value = p },
    readSessionCatalog = {
        instrument.readSessionCatalog(it)
    },
    readSessionMeasurements = { sessions, builder, onProgress ->
        val isWindows = currentPlatform == Platform.WINDOWS
        sessionHidReadOps.readSessionMeasurements(
            sessions,
            builder.deviceAdjust,
            isWindows,
            { transport.performReportFast(it) },
            builder,
            onProgress,
        )
    },
    readLastMeasure = { d ->
        runCatching {
            // A failed last-measure read must not abort a catalog load that already succeeded. The
            // exception is logged and turned into null instead of being thrown.
            LastMeasure.makeWith(
                d,
                instrument.perform(instrument.makeReport(UsbCommands.GET_MEASURE_LAST)),
            )
        }.getOrElse { e ->
            AppLogger.warn("Measure", "GET_MEASURE_LAST (after session catalog)", e)
            // Null here means no last measurement is available.
            null
        }
    },
    onAfterDataLoad = {
        hazard.syncViolationThresholdsFromDeviceConfig()
        hazard.refreshHazardLatchAlert()
    },
    isCurrentDevice = { loadedDevice ->
        device === loadedDevice && !trainingDemoActive()
    },
)

// Extension builders on DeviceManager. Each one wires the device instrument,
// session data and polling state into the environment object that its feature
// expects, using lambdas and suspend blocks over the manager.
internal fun DeviceManager.legacyMrYesEnv(): LegacyMrYesEnvironment {
    // The legacy reset flow gets these hooks. Status is read by sending GET_STATUS and parsing the
    // reply. The off report is built with the instrument's makeReport. clearSessionDataCaches
    // clears every host copy of session data (data, its flow, the builder, the session cache, the
    // host serial and the last measure) so nothing from before the reset is left over. The
    // post-reset stability wait uses a live GET_STATUS probe and resetDeviceHidBlocking as its
    // recovery step.
    return LegacyMrYesEnvironment(
        setLoadingProgress = { _loadingProgress.value = it },
        isConfigWriteAllowed = { instrument.isConfigWriteAllowed() },
        currentDevice = { this@legacyMrYesEnv.device },
        setLastConfigWriteError = { instrument.lastConfigWriteError = it },
        getLastConfigWriteError = { instrument.lastConfigWriteError },
        readDeviceStatus = {
            Device.Builder.parseDeviceStatus(instrument.perform(instrument.makeReport(UsbCommands.GET_STATUS)))
        },
        sendLegacyOffReport = { instrument.perform(OnlineStatusHidOps.offReport(instrument::makeReport)) },
        clearMftLikeLegacy = { instrument.clearMftLikeLegacy() },
        readSessionInfos = { dev -> instrument.readSessionInfos(dev) },
        setSessionCatalog = { sessions -> sessionOps.setCatalog(sessions) },
        clearSessionDataCaches = {
            data = null
            _dataFlow.value = null
            dataBuilder = null
            sessionCacheOps.clear()
            hostSessionDataDeviceSerial = null
            _lastMeasure.value = null
        },
        writeConfigSuspend = { instrument.writeConfig() },
        setDeviceTimeBlocking = { instrument.setDeviceTimeBlocking() },
        extendOptionalHidReadsQuiet = { ms -> legacy.extendOptionalHidReadsQuiet(ms) },
        suppressLegacyAutoNormalize = { ms -> legacy.suppressLegacyAutoNormalize(ms) },
        resetDeviceHidBlocking = { instrument.resetDeviceHidBlocking() },
        getFullInfoSuspend = { instrument.getFullInfoSuspend() },
        reloadSessionsAfterResetImpl = {
            // One retry after a short pause if the first reload fails
            runCatching { instrument.loadSessionsDataImpl(false, null) }
                .onFailure { fail ->
                    LegacyMrYesHelpers.log(I18n.deviceString(TrKey.OPS_LOG_RELOAD_AFTER_RESET_FMT, fail))
                    // When the first reload fails, the failure is logged and the reload is tried
                    // again after a 600 ms pause. An exception from the second attempt is not
                    // caught, so it leaves this lambda.
                    delay(600)
                    // This is the only retry. A second failure propagates to the caller of
                    // reloadSessionsAfterResetImpl.
                    instrument.loadSessionsDataImpl(false, null)
                }
        },
        sendOffReportAfterReload = { instrument.perform(OnlineStatusHidOps.offReport(instrument::makeReport)) },
        awaitStableConnectionPostReset = { phase ->
            LegacyMrYesHelpers.awaitStableConnectionPostReset(
                phase = phase,
                probe = {
                    Device.Builder.parseDeviceStatus(
                        instrument.perform(instrument.makeReport(UsbCommands.GET_STATUS))
                    )
                },
                recovery = { instrument.resetDeviceHidBlocking() },
                getDeviceStatus = { this@legacyMrYesEnv.device?.status },
            )
        },
    )
}

/**
 * Gives the polling loop the owner path of the monitoring and the service's active path as two
 * separate live suppliers. GET_MEASURE_LAST returns the raw reply bytes, and each parsed measure
 * is published directly into _lastMeasure.
 */
internal fun DeviceManager.onlinePollingEnv(): OnlinePollingEnvironment {
    // Poll interval and monitoring flag are read on each call, so changes apply from the next
    // poll. Every history point gets the same fixed cap.
    return OnlinePollingEnvironment(
        isMonitoringEnabled = { onlineOps.monitoringEnabled },
        ownerHidPath = { onlineOps.ownerHidPath },
        activeHidPath = { DeviceService.activeHidPath },
        pollIntervalSec = { onlineOps.pollIntervalSec },
        currentDevice = { this@onlinePollingEnv.device },
        performGetMeasureLast = {
            instrument.perform(instrument.makeReport(UsbCommands.GET_MEASURE_LAST))
        },
        onLastMeasure = { measure -> _lastMeasure.value = measure },
        appendHistoryPoint = { values, lastNum ->
            onlineOps.appendHistoryPoint(values, lastNum, OnlinePollingRunner.HISTORY_MAX_POINTS)
        },
    )
}

/**
 * A config write sends the payload in chunks under the WRT_CONFIG command, with padding only on
 * Windows. Verification reads the adjust payload back and can refresh adjust from the device
 * against the config that was written. Only a true verify result publishes a presentation change,
 * so a failed verify leaves the host list as it was. Errors are kept in
 * instrument.lastConfigWriteError and are cleared by clearError.
 */
internal fun DeviceManager.configWriteEnv(): ConfigWriteEnvironment = ConfigWriteEnvironment(
    clearError = { instrument.lastConfigWriteError = null },
    recordError = { msg -> instrument.lastConfigWriteError = msg },
    hasLegacyProcessConflict = { DeviceService.hasLegacyProcessConflict() },
    isConfigWriteAllowed = { instrument.isConfigWriteAllowed() },
    currentDevice = { device },
    writeConfigPayload = { config ->
        configOps.writePayloadInChunks(
            command = UsbCommands.WRT_CONFIG.value,
            payload = config,
            windowsPad = currentPlatform == Platform.WINDOWS,
            perform = { instrument.perform(it) }
        )
    },
    verifyAfterWrite = { dev, writtenConfig ->
        configOps.verifyAfterConfigWrite(
            device = dev,
            readAdjust = { instrument.readAdjustPayload() },
            refreshAdjust = {
                AdjustRefreshOps.refreshFromDevice(
                    env = adjustRefreshEnv(),
                    config = writtenConfig
                )
            },
            refreshFailedMessage = I18n.deviceString(TrKey.CONFIG_ADJUST_REFRESH_FAILED)
        ).also { ok ->
            if (ok) publishDevicePresentationChanged()
        }
    },
    withDeviceTransaction = { dev, action ->
        withConnectedDeviceTransaction(dev, action)
    },
)

/**
 * clearSessionCatalog empties the catalog list, the session cache and the host serial, but leaves
 * data and sessionsCount alone. reloadCatalog loads only the catalog, with no data, no selection
 * and the force flag supplied by the caller. Both UI pause flags are cleared together, so no pause
 * state is left half set.
 */
internal fun DeviceManager.onlineRecordingSyncEnv(): OnlineRecordingSyncEnvironment = OnlineRecordingSyncEnvironment(
    isMonitoringActiveForActiveDevice = { online.isMonitoringActiveForActiveDevice() },
    uiPausedWithDeviceOn = { onlineOps.uiPausedWithDeviceOn },
    lastStopSavedToDevice = { onlineOps.lastStopSavedToDevice },
    historyNotEmpty = { onlineOps.history.isNotEmpty() },
    clearUiPauseFlags = {
        onlineOps.uiPausedWithDeviceOn = false
        onlineOps.uiPaused = false
    },
    markLastStopSavedToDevice = { onlineOps.lastStopSavedToDevice = true },
    recomputePhase = { online.recomputeMonitoringPhase() },
    clearSessionCatalog = {
        sessionOps.sessionInfosValue = emptyList()
        sessionCacheOps.clear()
        hostSessionDataDeviceSerial = null
    },
    reloadCatalog = { force -> instrument.loadSessionsDataImpl(false, null, force) },
)

/**
 * The requested interval is captured when the environment is built and returned unchanged on each
 * call. awaitLifecycleIdle joins any earlier lifecycle job and returns at once when there is none.
 * enableMonitoring sets the owner path before it raises the flag, so code that sees
 * monitoringEnabled true also finds the owner already set.
 */
internal fun DeviceManager.onlineStartEnv(intervalSec: Int): OnlineStartEnvironment = OnlineStartEnvironment(
    isTrainingDemoActive = { trainingDemoActive() },
    isMassConfigWriteActive = { MassConfigWriteController.isActive() },
    requestedIntervalSec = { intervalSec },
    activeHidPath = { DeviceService.activeHidPath },
    currentDevice = { device },
    isMonitoringEnabled = { onlineOps.monitoringEnabled },
    ownerHidPath = { onlineOps.ownerHidPath },
    awaitLifecycleIdle = { onlineLifecycleJob?.join() },
    setPollInterval = { sec -> online.setOnlinePollInterval(sec) },
    setLastStopRequestedOff = { onlineOps.lastStopRequestedOff = it },
    enableMonitoring = { path ->
        onlineOps.ownerHidPath = path
        onlineOps.monitoringEnabled = true
    },
    hydrateCurrentSession = { OnlineSessionHydrateRunner.hydrateIfNeeded(onlineSessionHydrateEnv()) },
    launchPolling = { online.launchOnlinePollingLoop() },
    refreshLastMeasure = { online.refreshLastMeasure() },
    recomputePhase = { online.recomputeMonitoringPhase() },
)



/**
 * Fills online history from the device's current session. When there is no device or the device
 * has no adjust, readSessionMeasurements yields null and reads nothing. Whether hydration runs at
 * all is taken from OnlinePrefs on each call.
 */
internal fun DeviceManager.onlineSessionHydrateEnv(): OnlineSessionHydrateEnvironment = OnlineSessionHydrateEnvironment(
    currentDevice = { device },
    history = { onlineOps.history },
    readLastMeasure = { dev ->
        runCatching {
            // Unlike the session-load path, a failed last-measure read here is dropped silently as
            // null, with no log.
            LastMeasure.makeWith(
                dev,
                instrument.perform(instrument.makeReport(UsbCommands.GET_MEASURE_LAST))
            )
        }.getOrNull()
    },
    onLastMeasure = { _lastMeasure.value = it },
    readSessionInfos = { dev -> instrument.readSessionInfos(dev) },
    readSessionMeasurements = { sessions, builder, onProgress ->
        device?.adjust?.let { adjust ->
            sessionHidReadOps.readSessionMeasurements(
                sessionsToRead = sessions,
                adjust = adjust,
                windowsPad = currentPlatform == Platform.WINDOWS,
                performReportFast = { transport.performReportFast(it) },
                builder = builder,
                onProgress = onProgress,
            )
        }
    },
    replaceHistory = { onlineOps.history = it },
    setHydrating = { loading ->
        onlineOps.historyHydrating = loading
        if (!loading && _loadingProgress.value.message.startsWith("Online:")) {
            // Ending hydration resets progress only when the current message starts with
            // "Online:". Progress posted by any other operation at that moment is left in place.
            _loadingProgress.value = LoadingProgress()
        } else if (loading) {
            // Starting hydration always replaces the current progress with the history-loading
            // message.
            _loadingProgress.value = LoadingProgress(
                isLoading = true,
                message = I18n.deviceString(TrKey.ONLINE_LOADING_HISTORY_MSG),
            )
        }
    },
    onProgress = { _loadingProgress.value = it },
    isHydrateEnabled = { OnlinePrefs.hydrateSessionOnStart() },
)

// Builders of the environment objects for the USB path state, USB switching, session get
// and session load-apply operations of a device manager, wiring each to the manager's state.

fun DeviceManager.usbPathStateEnv(): UsbPathStateEnvironment =
    UsbPathStateEnvironment(
        { trainingDemoActive() },
        usbHostState::setPaths,
        usbHostState::setActivePath,
        { DeviceService.activeHidPath },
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
 * A path counts as monitoring-locked only when monitoring is on and that path owns it. For
 * example, with monitoring on and owner "A", path "A" is locked and path "B" is not. Stopping is
 * passive and does not ask to switch the device off. The active path is changed through
 * DeviceService's companion.
 */
fun DeviceManager.usbSwitchEnv(): UsbSwitchEnvironment =
    UsbSwitchEnvironment(
        getActiveHidPath = { DeviceService.activeHidPath },
        isMonitoringLocked = { path -> onlineOps.monitoringEnabled && onlineOps.ownerHidPath == path },
        stopOnlineMonitoring = { online.stopOnlineMonitoringSuspend(switchToOff = false, passiveStop = true) },
        clearOnlineHistory = { online.clearOnlineHistory() },
        setActiveHidPath = { path -> DeviceService.Companion.setActiveHidPath(path) },
    )

/**
 * clearCatalogCache also drops the cache and host serial, whereas invalidateCatalogOnly empties only
 * the list. Setting the loading flag to false also resets progress to an empty LoadingProgress.
 */
fun DeviceManager.sessionGetEnv(): SessionGetEnvironment =
    SessionGetEnvironment(
        isTrainingDemoActive = { trainingDemoActive() },
        sessionCache = sessionCacheOps,
        catalogSize = { sessionOps.sessionInfosValue.size },
        clearError = { sessionOps.clearError() },
        clearCatalogCache = {
            sessionOps.sessionInfosValue = emptyList()
            sessionCacheOps.clear()
            hostSessionDataDeviceSerial = null
        },
        invalidateCatalogOnly = { sessionOps.sessionInfosValue = emptyList() },
        setSessionsCount = { v -> sessionOps.sessionsCountValue = v },
        applyCachedData = { v ->
            data = v
            _dataFlow.value = v
        },
        clearProgress = { _loadingProgress.value = LoadingProgress() },
        setLoading = { v ->
            isLoading = v
            _isLoadingState.value = v
            if (!v) _loadingProgress.value = LoadingProgress()
        },
        loadSessionsData = { loadData, selected, isManual ->
            instrument.loadSessionsDataImpl(loadData, selected, isManual)
        },
        recordError = { msg -> sessionOps.recordError(msg) },
    )

/**
 * setLoading matches the one in sessionGetEnv, so false resets progress here too.
 */
fun DeviceManager.sessionLoadApplyEnv(): SessionLoadApplyEnvironment =
    SessionLoadApplyEnvironment(
        currentDevice = { device },
        priorData = { data },
        existingCatalog = { sessionOps.sessionInfosValue },
        hostSessionDataDeviceSerial = { hostSessionDataDeviceSerial },
        sessionLoadEnv = { sessionLoadEnv() },
        applyOutcome = { out ->
            if (out.data != null) {
                // Data is replaced only when the outcome carries data, so a null keeps the earlier
                // data. The last measure works the same way. The host serial is always
                // overwritten, even with null.
                data = out.data
                _dataFlow.value = out.data
            }
            if (out.lastMeasure != null) _lastMeasure.value = out.lastMeasure
            hostSessionDataDeviceSerial = out.hostSessionDataDeviceSerial
        },
        setLoading = { v ->
            isLoading = v
            _isLoadingState.value = v
            if (!v) _loadingProgress.value = LoadingProgress()
        },
    )

// DeviceManager extension functions that build the environment objects handed to the
// device operations: session snapshots, ECL save and load, hazard configuration writes,
// measurement, online phase, host measurement cache and legacy HID blocking.
internal fun DeviceManager.sessionSnapshotEnv(): SessionSnapshotEnvironment =
    SessionSnapshotEnvironment(
        readSessionInfos = { instrument.readSessionInfos(it) },
        makeBuilder = { dev, sessions -> DeviceData.Builder(dev.adjust, sessions, sessions) },
        setBuilder = { sessions, builder ->
            dataBuilder = builder
            // Progress callback is not used for snapshots.
            instrument.getDeviceData(sessions) { _, _, _, _ -> }
        },
        readBuilder = {
            val built = dataBuilder?.build()
            dataBuilder = null
            built
        },
        clearBuilder = { dataBuilder = null },
    )

/**
 * loadAllSessions asks for the full catalog and data with no selection, which is what a complete
 * ECL save needs. clearLoadingState resets the flag, its state flow and the progress together,
 * whatever they held before.
 */
internal fun DeviceManager.eclSaveWhenReadyEnv(): EclSaveWhenReadyEnvironment =
    EclSaveWhenReadyEnvironment(
        isFullCache = { ecl.isFullSessionDataCached() },
        loadAllSessions = { instrument.loadSessionsDataImpl(true, null) },
        saveEcl = { path -> ecl.saveEclConfig(path) },
        clearLoadingState = {
            isLoading = false
            _isLoadingState.value = false
            _loadingProgress.value = LoadingProgress()
        },
    )

// Switches the device off if needed and re-reads its status after a short wait.
internal suspend fun DeviceManager.ensureDeviceOffForDataCatalogWrite() {
    // With no device, nothing is sent to the device.
    val dev = device ?: return
    // The status is read fresh from the device and not taken from dev.status, which may be stale.
    val status = Device.Builder.parseDeviceStatus(instrument.perform(instrument.makeReport(UsbCommands.GET_STATUS)))
    // If the device already reports OFF, no progress is shown and no report is sent.
    if (status != DeviceStatus.OFF) {
        _loadingProgress.value = LoadingProgress(true, I18n.deviceString(TrKey.OPS_SWITCH_DEVICE_OFF))
        instrument.perform(OnlineStatusHidOps.offReport(instrument::makeReport))
        // After the off report, the code waits 500 ms before the status is read again.
        delay(500)
        // The status read again is stored on the device whatever it is. This function does not
        // check that it is OFF.
        dev.updateStatus(Device.Builder.parseDeviceStatus(instrument.perform(instrument.makeReport(UsbCommands.GET_STATUS))))
    }
}
/**
 * requireDevice returns the current device as it is, which may be null. As in the session
 * environments, clearing the loading flag also resets progress. Write errors go into
 * instrument.lastConfigWriteError, the same field that config writes use.
 */
internal fun DeviceManager.hazardConfigWriteLaunchEnv(): HazardConfigWriteLaunchEnvironment =
    HazardConfigWriteLaunchEnvironment(
        requireDevice = { device },
        setLoading = { loading ->
            isLoading = loading
            _isLoadingState.value = loading
            if (!loading) _loadingProgress.value = LoadingProgress()
        },
        setLastError = { msg -> instrument.lastConfigWriteError = msg },
        writeLatchOnly = { hazard.writeHazardConfigLatchOnlyBlocking() },
        writeFullSession = { hazard.writeHazardConfigWithSessionClearBlocking() },
    )
/**
 * Both actions send a bare command report and return the raw reply. Parsing is left to the measure
 * operation.
 */
internal fun DeviceManager.deviceMeasureEnv(): DeviceMeasureEnvironment =
    DeviceMeasureEnvironment(
        currentDevice = { device },
        performLetMeasureOnce = { instrument.perform(instrument.makeReport(UsbCommands.LET_MEASURE_ONCE)) },
        performGetMeasureLast = { instrument.perform(instrument.makeReport(UsbCommands.GET_MEASURE_LAST)) },
    )

/**
 * Loading an ECL file sets the offline device and its file name, and resets the host serial in
 * both branches. With imported data, the catalog and the count come from its sessions, so three
 * sessions give a count of 3. With no data, the data, catalog and count are cleared to null, an
 * empty list and 0.
 */
internal fun DeviceManager.eclLoadEnv(): EclLoadEnvironment =
    EclLoadEnvironment(
        applyDeviceData = { dev, importedData, fileName ->
            eclOps.offlineDeviceValue = dev
            hostSessionDataDeviceSerial = null
            if (importedData != null) {
                data = importedData
                _dataFlow.value = importedData
                sessionOps.sessionInfosValue = importedData.sessions
                sessionOps.sessionsCountValue = importedData.sessions.size
            } else {
                data = null
                _dataFlow.value = null
                sessionOps.sessionInfosValue = emptyList()
                sessionOps.sessionsCountValue = 0
            }
            eclOps.offlineEclFileNameValue = fileName
        },
    )

/**
 * Every input that the phase computation needs is a live supplier, and the result is written back
 * into onlineOps.monitoringPhase.
 */
internal fun DeviceManager.onlinePhaseEnv(): OnlinePhaseEnvironment =
    OnlinePhaseEnvironment(
        monitoringActive = { onlineOps.monitoringEnabled },
        ownerHidPath = { onlineOps.ownerHidPath },
        activeHidPath = { DeviceService.activeHidPath },
        isUiPausedWithDeviceOn = { onlineOps.uiPausedWithDeviceOn },
        currentStatus = { device?.status },
        historyNonEmpty = { onlineOps.history.isNotEmpty() },
        lastStopSaved = { onlineOps.lastStopSavedToDevice },
        deviceLoaded = { device != null },
        getPhase = { onlineOps.monitoringPhase },
        setPhase = { phase -> onlineOps.monitoringPhase = phase },
        clearHistory = { onlineOps.clearHistory() },
    )

/**
 * Each cache is cleared by its own action, so callers can clear only some of them. Together they
 * cover the same state as clearSessionDataCaches in legacyMrYesEnv.
 */
internal fun DeviceManager.hostMeasurementCacheEnv(): HostMeasurementCacheEnvironment =
    HostMeasurementCacheEnvironment(
        clearData = { data = null },
        clearDeviceDataFlow = { _dataFlow.value = null },
        clearDataBuilder = { dataBuilder = null },
        clearSessionCache = { sessionCacheOps.clear() },
        resetHostSerial = { hostSessionDataDeviceSerial = null },
        clearLastMeasure = { _lastMeasure.value = null },
    )

/**
 * The platform is taken from getCurrentPlatform() on each call. The other builders read the
 * currentPlatform property instead.
 */
internal fun DeviceManager.legacyHidBlockingEnv(): LegacyHidBlockingEnvironment =
    LegacyHidBlockingEnvironment(
        currentPlatform = { getCurrentPlatform() },
        perform = { report -> instrument.perform(report) },
        makeReport = { cmd -> instrument.makeReport(cmd) },
    )

// Factories that build the environment objects DeviceManager hands to its operation helpers.
internal fun DeviceManager.activeHidSwitchEnv(): ActiveHidSwitchEnvironment =
    ActiveHidSwitchEnvironment(
        activePathFromService = { DeviceService.activeHidPath },
        setActivePath = { usbHostState.setActivePath(it) },
        onUsbSwitch = { DeviceConnectOps.onUsbSwitch(deviceConnectEnv()) },
        refreshFullInfo = { instrument.getFullInfo() },
    )

/**
 * Every member is a supplier, so the bridge always sees the transport, device and data builder as
 * they are at the moment of use.
 */
internal fun DeviceManager.deviceHidBridgeEnv(): DeviceHidBridgeEnvironment =
    DeviceHidBridgeEnvironment(
        transport = { transport },
        platform = { currentPlatform },
        isTrainingDemoActive = { trainingDemoActive() },
        getDevice = { device },
        getDataBuilder = { dataBuilder },
        sessionHidReadOps = { sessionHidReadOps },
        configOps = { configOps },
    )

/**
 * When no device is connected, the save falls back to the offline device loaded from an ECL file,
 * and isOnlineDevice then reports false. The file-control payload is the device config turned into
 * its writable form with wire bytes chosen by device type and flags. A snapshot that is set also
 * replaces data and its flow.
 */
internal fun DeviceManager.eclSaveEnv(): EclSaveEnvironment =
    EclSaveEnvironment(
        resolveDevice = { device ?: eclOps.offlineDeviceValue },
        getDataSnapshot = { data },
        isOnlineDevice = { device != null },
        readAllDataSnapshot = { dev -> SessionSnapshotOps.readAllDataSnapshot(sessionSnapshotEnv(), dev) },
        buildFileCtrlPayload = { dev ->
            dev.config.toWritablePayload(hidFileCtrlParamWireBytes(dev.type, dev.flags))
        },
        setDataSnapshot = { snapshot ->
            data = snapshot
            _dataFlow.value = snapshot
        },
    )

/**
 * A save can run with either a connected device or an offline ECL device. The when-ready
 * environment is built only when it is asked for.
 */
internal fun DeviceManager.eclSaveWhenReadyLaunchEnv(): EclSaveWhenReadyLaunchEnvironment =
    EclSaveWhenReadyLaunchEnvironment(
        isDeviceAvailable = { device != null || eclOps.offlineDeviceValue != null },
        isOnlineDevice = { device != null },
        runSaveBlocking = { ecl.saveEclConfig(it) },
        whenReadyEnv = { eclSaveWhenReadyEnv() },
    )

/**
 * Adjust writes use the same chunked writer as config writes, under the WRT_ADJUST command with
 * padding only on Windows. Each chunk is sent through instrument.perform.
 */
internal fun DeviceManager.adjustWriteEnv(): AdjustWriteEnvironment =
    AdjustWriteEnvironment(
        isConfigWriteAllowed = { instrument.isConfigWriteAllowed() },
        getDevice = { device },
        writePayloadInChunks = { payload ->
            configOps.writePayloadInChunks(
                command = UsbCommands.WRT_ADJUST.value,
                payload = payload,
                windowsPad = currentPlatform == Platform.WINDOWS,
            ) { it -> instrument.perform(it) }
        },
        refreshAdjustFromDevice = { instrument.refreshAdjustFromDevice() },
    )

/**
 * Publishing and clearing the synthetic path do nothing on platforms other than Android. Connect
 * and disconnect go straight to the transport.
 */
internal fun DeviceManager.usbTransportEnv(): UsbTransportEnvironment =
    UsbTransportEnvironment(
        disconnectTransport = { transport.disconnect() },
        connectTransport = { transport.connect() },
        clearAndroidSyntheticPath = {
            if (currentPlatform == Platform.ANDROID) {
                // A fresh path-state environment is built on each call, so it wraps the current
                // usbHostState.
                UsbPathStateOps.clearAndroidSyntheticPath(usbPathStateEnv())
            }
        },
        publishAndroidSyntheticPath = {
            if (currentPlatform == Platform.ANDROID) {
                // Uses the same fresh environment as the clear step, with a fixed synthetic path
                // string.
                UsbPathStateOps.publishAndroidSyntheticPath(usbPathStateEnv(), "android-usb://eclerk")
            }
        },
        resetDevice = { instrument.resetDevice() },
        didConnectDevice = { didConnectDevice() },
        getFullInfo = { instrument.getFullInfo() },
    )

/**
 * readEnv is a factory, so each time read builds its environment again when called.
 */
internal fun DeviceManager.deviceTimeLaunchEnv(): DeviceTimeLaunchEnvironment =
    DeviceTimeLaunchEnvironment(
        getDevice = { device },
        readEnv = { deviceTimeReadEnv() },
        setDeviceTimeBlocking = { instrument.setDeviceTimeBlocking() },
        refreshDeviceTime = { force -> instrument.getDeviceTime(force) },
    )

/**
 * A status is applied only when a device is present and the new status differs from the stored
 * one. When both hold, the device status, the active path's host status and the presentation
 * revision are all updated.
 */
internal fun DeviceManager.deviceStatusReadEnv(): DeviceStatusReadEnvironment =
    DeviceStatusReadEnvironment(
        performStatusReport = {
            instrument.perform(instrument.makeReport(UsbCommands.GET_STATUS))
        },
        parseStatus = { it -> Device.Builder.parseDeviceStatus(it) },
        applyStatus = { status ->
            val dev = device
            if (dev != null && dev.status != status) {
                // The device is updated first, and then the active path's entry in the host list.
                dev.updateStatus(status)
                DeviceService.activeHidPath?.let { path ->
                    usbHostState.updateStatus(path, status)
                }
                // Publishing also refreshes the host hint, and runs only on a real change.
                publishDevicePresentationChanged()
            }
        },
    )

/**
 * Each recording-stop sync builds a fresh recording sync environment, so it reads the current
 * online state.
 */
internal fun DeviceManager.onlineDeviceStatusChangeEnv(): OnlineDeviceStatusChangeEnvironment =
    OnlineDeviceStatusChangeEnvironment(
        ensureOn = { online.ensureOnlineStatusOn() },
        ensureOff = { online.ensureOnlineStatusOff() },
        ensureWait = { online.ensureOnlineStatusWait() },
        syncOnlineAfterRecordingStopped = {
            OnlineRecordingSyncRunner.syncAfterRecordingStopped(onlineRecordingSyncEnv())
        },
    )

/**
 * All six legacy sub-environments are built at once, when this facade is built.
 */
internal fun DeviceManager.legacyManagerFacadeEnvironment(): LegacyManagerFacadeEnvironment =
    LegacyManagerFacadeEnvironment(
        legacyNonOffDialogEnv = legacyNonOffDialogEnv(),
        safeSessionSaveLaunchEnv = safeSessionSaveLaunchEnv(),
        legacyNormalizeEnv = legacyNormalizeEnv(),
        legacyNormalizeLaunchEnv = legacyNormalizeLaunchEnv(),
        legacyMrYesLaunchEnv = legacyMrYesLaunchEnv(),
        legacyMrYesEnv = legacyMrYesEnv(),
    )

// Builds the online monitoring, configuration, hazard, ECL and instrument environments
// from a DeviceManager.
fun DeviceManager.onlineAutoStartEnv(): OnlineAutoStartEnvironment =
    OnlineAutoStartEnvironment(
        isTrainingDemoActive = { this.trainingDemoActive() },
        isMassConfigWriteActive = { MassConfigWriteController.isActive() },
        hasPendingLegacyNonOffDecision = { this.legacyOps.pendingDecision != null },
        isMonitoringEnabled = { this.onlineOps.monitoringEnabled },
        currentDevice = { this.device },
        startOnlineMonitoring = { this.online.startOnlineMonitoring() },
    )

/**
 * The auto-start environment is built once, with this environment, and the other members are live
 * lambdas. The passive stop does not ask to switch the device off.
 */
fun DeviceManager.onlineStatusReactionEnv(): OnlineDeviceStatusReactionEnvironment =
    OnlineDeviceStatusReactionEnvironment(
        autoStartEnv = this.onlineAutoStartEnv(),
        isMonitoringEnabled = { this.onlineOps.monitoringEnabled },
        clearOnlineHistory = { this.online.clearOnlineHistory() },
        stopPassiveMonitoring = { this.online.stopOnlineMonitoringSuspend(false, passiveStop = true) },
        recomputePhase = { this.online.recomputeMonitoringPhase() },
    )

/**
 * hasDevice is false during the training demo, so the watch does not poll in demo mode. The host
 * path status is updated on every read, even when it has not changed. The device status and
 * presentation are touched only on a change, and the lambda returns early when there is no device.
 * reactionEnv is built when this environment is built.
 */
fun DeviceManager.onlineStatusWatchEnv(): OnlineDeviceStatusWatchEnvironment =
    OnlineDeviceStatusWatchEnvironment(
        hasDevice = { this.device != null && !this.trainingDemoActive() },
        readStatus = {
            Device.Builder.parseDeviceStatus(this.instrument.perform(this.instrument.makeReport(UsbCommands.GET_STATUS)))
        },
        updateDeviceStatus = { status ->
            val device = this.device ?: return@OnlineDeviceStatusWatchEnvironment
            DeviceService.activeHidPath?.let { path ->
                this.usbHostState.updateStatus(path, status)
            }
            if (device.status != status) {
                // Publishing follows the device update, so the hint it builds already shows the
                // new status.
                device.updateStatus(status)
                this.publishDevicePresentationChanged()
            }
        },
        reactionEnv = this.onlineStatusReactionEnv(),
    )

/**
 * Most sub-environments are built at once. The start environment is a factory because it needs the
 * requested interval, and the status watch environment is also rebuilt per use.
 * cancelStatusWatchJob clears its job field after cancelling, while cancelPollingJob only cancels
 * and leaves the field set.
 */
fun DeviceManager.onlineManagerFacadeEnvironment(): OnlineManagerFacadeEnvironment =
    OnlineManagerFacadeEnvironment(
        phaseEnv = this.onlinePhaseEnv(),
        onlineStatusEnv = this.onlineStatusEnv(),
        deviceStatusChangeEnv = this.onlineDeviceStatusChangeEnv(),
        lastMeasureRefreshEnv = this.onlineLastMeasureRefreshEnv(),
        onlineStartEnv = { intervalSec -> this.onlineStartEnv(intervalSec) },
        stopLifecycleEnv = this.onlineStopLifecycleEnv(),
        onlinePollingEnv = this.onlinePollingEnv(),
        assignLifecycleJob = { job -> this.onlineLifecycleJob = job },
        assignPollingJob = { job -> this.onlinePollingJob = job },
        cancelPollingJob = { this.onlinePollingJob?.cancel() },
        onlineStatusWatchEnv = { this.onlineStatusWatchEnv() },
        assignStatusWatchJob = { job -> this.onlineStatusWatchJob = job },
        cancelStatusWatchJob = {
            this.onlineStatusWatchJob?.cancel()
            this.onlineStatusWatchJob = null
        },
    )

/**
 * The config, adjust-refresh and adjust-write environments are built when the facade is built. The
 * device, platform and demo state are read live.
 */
fun DeviceManager.configPublicFacadeEnvironment(): ConfigPublicFacadeEnvironment =
    ConfigPublicFacadeEnvironment(
        currentDevice = { this.device },
        platform = { currentPlatform },
        trainingDemoActive = { this.trainingDemoActive() },
        configWriteEnv = this.configWriteEnv(),
        adjustRefreshEnv = this.adjustRefreshEnv(),
        adjustWriteEnv = this.adjustWriteEnv(),
    )

/**
 * All three hazard environments are built once, together with the facade.
 */
fun DeviceManager.hazardManagerFacadeEnvironment(): HazardManagerFacadeEnvironment =
    HazardManagerFacadeEnvironment(
        hazardConfigWriteLaunchEnv = this.hazardConfigWriteLaunchEnv(),
        hazardConfigWriteEnv = this.hazardConfigWriteEnv(),
        hazardLatchClearLaunchEnv = this.hazardLatchClearLaunchEnv(),
    )

/**
 * The ECL load, save and when-ready launch environments are built once, while the device and data
 * are read on each call.
 */
fun DeviceManager.eclManagerFacadeEnvironment(): EclManagerFacadeEnvironment =
    EclManagerFacadeEnvironment(
        currentDevice = { this.device },
        currentData = { this.data },
        eclLoadEnv = this.eclLoadEnv(),
        eclSaveEnv = this.eclSaveEnv(),
        eclSaveWhenReadyLaunchEnv = this.eclSaveWhenReadyLaunchEnv(),
    )

/**
 * Builds every instrument-level environment at once, so each call constructs many objects. Their
 * lambdas still read the manager's state live, so keeping the facade does not freeze that state.
 */
fun DeviceManager.deviceInstrumentFacadeEnvironment(): DeviceInstrumentFacadeEnvironment =
    DeviceInstrumentFacadeEnvironment(
        currentDevice = { this.device },
        usbTransportEnv = this.usbTransportEnv(),
        deviceResetEnv = this.deviceResetEnv(),
        deviceTimeLaunchEnv = this.deviceTimeLaunchEnv(),
        clearDeviceSessionsBlocking = { device -> this.instrument.clearDeviceSessionsBlocking(device) },
        clearDeviceSessionsEnv = this.clearDeviceSessionsEnv(),
        deviceStatusReadEnv = this.deviceStatusReadEnv(),
        deviceFullInfoEnv = this.deviceFullInfoEnv(),
        getFullInfoSuspend = { this.instrument.getFullInfoSuspend() },
        sessionGetEnv = this.sessionGetEnv(),
        sessionLoadApplyEnv = this.sessionLoadApplyEnv(),
        deviceMeasureEnv = this.deviceMeasureEnv(),
        deviceConnectEnv = this.deviceConnectEnv(),
        deviceDisconnectEnv = this.deviceDisconnectEnv(),
        usbPathStateEnv = this.usbPathStateEnv(),
        activeHidSwitchEnv = this.activeHidSwitchEnv(),
        usbSwitchEnv = this.usbSwitchEnv(),
        hostMeasurementCacheEnv = this.hostMeasurementCacheEnv(),
        legacyHidBlockingEnv = this.legacyHidBlockingEnv(),
    )

// Fails when the connected device is no longer the expected target or the training demo took over.
private fun DeviceManager.checkTarget(expected: Device, matches: Boolean) =
    check(matches && this.device === expected && !this.trainingDemoActive()) {
        // check builds this message only when the condition fails, and then throws
        // IllegalStateException. A target counts as changed when the caller's match flag is false,
        // when a different Device instance is connected, or when the demo is running.
        I18n.deviceString(TrKey.CONFIG_TARGET_CHANGED)
    }
