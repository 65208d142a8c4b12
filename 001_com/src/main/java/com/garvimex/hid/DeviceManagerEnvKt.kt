/*
 * Builds, for a DeviceManager, the environment objects that the device operations in deviceops are
 * given in place of the manager itself. Each environment field is a lambda that closes over the
 * manager. Reads such as device therefore see the value at the moment of the call, not at the
 * moment the environment was built, and writes go straight into the manager's fields and flows.
 * Several builders embed others: the online stop lifecycle, save launch, latch clear launch and
 * disconnect environments all reach a second environment from this file. Within this file,
 * isLoading and _isLoadingState are always written together. withConnectedDeviceTransaction is the
 * guard these flows use: it confirms the connected device before a block runs against it.
 */
package com.garvimex.hid

import com.garvimex.common.Platform
import com.garvimex.common.currentPlatform
import com.garvimex.device.Device
import com.garvimex.hid.deviceops.AdjustRefreshEnvironment
import com.garvimex.hid.deviceops.ClearDeviceSessionsEnvironment
import com.garvimex.hid.deviceops.DeviceConnectEnvironment
import com.garvimex.hid.deviceops.DeviceConnectOps
import com.garvimex.hid.deviceops.DeviceDisconnectEnvironment
import com.garvimex.hid.deviceops.DeviceFullInfoEnvironment
import com.garvimex.hid.deviceops.DeviceResetEnvironment
import com.garvimex.hid.deviceops.DeviceTimeReadEnvironment
import com.garvimex.hid.deviceops.HazardConfigWriteEnvironment
import com.garvimex.hid.deviceops.HazardLatchClearEnvironment
import com.garvimex.hid.deviceops.HazardLatchClearLaunchEnvironment
import com.garvimex.hid.deviceops.HidReportOps
import com.garvimex.hid.deviceops.LegacyMrYesLaunchEnvironment
import com.garvimex.hid.deviceops.LegacyNonOffDialogEnvironment
import com.garvimex.hid.deviceops.LegacyNormalizeEnvironment
import com.garvimex.hid.deviceops.LegacyNormalizeLaunchEnvironment
import com.garvimex.hid.deviceops.OnlineLastMeasureRefreshEnvironment
import com.garvimex.hid.deviceops.OnlineStatusEnvironment
import com.garvimex.hid.deviceops.OnlineStatusHidOps
import com.garvimex.hid.deviceops.OnlineStopEnvironment
import com.garvimex.hid.deviceops.OnlineStopLifecycleEnvironment
import com.garvimex.hid.deviceops.SafeSessionSaveEnvironment
import com.garvimex.hid.deviceops.SafeSessionSaveLaunchEnvironment
import com.garvimex.hid.deviceops.schedulePostConnectDeviceTimeRead
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Wires the legacy normalization steps. getStatus sends GET_STATUS and parses the reply with
 * Device.Builder.parseDeviceStatus. setOff sends the report built by OnlineStatusHidOps.offReport.
 * clearJournals drops every host-side trace of session data: the data object and its flow, the
 * session count and list, dataBuilder, the session cache, the tagged device serial and the last
 * measure. Config write errors land in instrument.lastConfigWriteError, the same slot that
 * hazardConfigWriteEnv writes through setLastConfigWriteError.
 */
fun DeviceManager.legacyNormalizeEnv(): LegacyNormalizeEnvironment =
    LegacyNormalizeEnvironment(
        setLoadingProgress = { _loadingProgress.value = it },
        device = { device },
        getStatus = {
            val raw = instrument.perform(
                report = instrument.makeReport(UsbCommands.GET_STATUS),
            )
            Device.Builder.parseDeviceStatus(raw)
        },
        setOff = { instrument.perform(OnlineStatusHidOps.offReport(instrument::makeReport)) },
        updateDeviceStatus = { dev, st -> dev.updateStatus(st) },
        clearMft = { instrument.clearMftLikeLegacy() },
        eraseFlash = { instrument.eraseFlashLikeLegacy() },
        clearJournals = {
            data = null
            _dataFlow.value = null
            sessionOps.sessionsCountValue = 0
            sessionOps.sessionInfosValue = emptyList()
            dataBuilder = null
            sessionCacheOps.clear()
            hostSessionDataDeviceSerial = null
            _lastMeasure.value = null
        },
        writeConfig = { instrument.writeConfig() },
        lastConfigWriteError = { instrument.lastConfigWriteError },
        setDeviceTimeBlocking = { instrument.setDeviceTimeBlocking() },
        resetDeviceHidBlocking = { instrument.resetDeviceHidBlocking() },
    )

/**
 * requestOnlineAutoStart starts a coroutine in scope and returns without waiting for it.
 */
fun DeviceManager.deviceFullInfoEnv(): DeviceFullInfoEnvironment =
    DeviceFullInfoEnvironment(
        performReport = { report -> instrument.perform(report) },
        makeReport = { cmd -> instrument.makeReport(cmd) },
        makeReportWithOffset = { cmd, count, offset ->
            instrument.makeReport(cmd, count, offset)
        },
        readAdjustPayload = { instrument.readAdjustPayload() },
        setDevice = { dev -> device = dev },
        activeHidPath = { DeviceService.activeHidPath },
        updateUsbPathHint = { path, text -> usbHostState.updateHint(path, text) },
        updateUsbPathStatus = { path, status -> usbHostState.updateStatus(path, status) },
        isNormalizeInProgress = { legacyOps.normalizeInProgress },
        isLegacyAutoNormalizeSuppressed = { legacy.legacyAutoNormalizeSuppressed() },
        userChoseKeepSessions = { legacyOps.userChoseKeepSessions },
        pendingLegacyNonOffDecision = { legacyOps.pendingDecision },
        setPendingLegacyNonOffDecision = { value -> legacyOps.pendingDecision = value },
        loadSessionsWithData = { instrument.loadSessionsDataImpl(true, null, true) },
        loadSessionsCatalogOnly = {
            instrument.loadSessionsDataImpl(false, null)
        },
        syncViolationThresholds = { hazard.syncViolationThresholdsFromDeviceConfig() },
        refreshHazardLatch = { hazard.refreshHazardLatchAlert() },
        clearLoadingState = {
            isLoading = false
            _isLoadingState.value = false
            _loadingProgress.value = LoadingProgress()
        },
        requestOnlineAutoStart = { scope.launch { startOnlineAutoStart() } },
        isTrainingDemoActive = this::trainingDemoActive,
    )

/**
 * normalizeInProgress is true when either the legacy normalize flag or the optional HID reads
 * quiet state is set, so the consumer sees a single flag. perform sends TIME_GET and returns the
 * raw reply. A parsed time is published through _deviceTime. The failure streak hooks and
 * DeviceService.reset are passed through to the legacy facade and the service unchanged.
 */
fun DeviceManager.deviceTimeReadEnv(): DeviceTimeReadEnvironment =
    DeviceTimeReadEnvironment(
        normalizeInProgress = { legacyOps.normalizeInProgress || legacy.optionalHidReadsQuietActive() },
        perform = {
            instrument.perform(
                instrument.makeReport(UsbCommands.TIME_GET),
            )
        },
        setDeviceTime = { t -> _deviceTime.value = t },
        resetTimeGetFailureStreak = { legacy.resetTimeGetFailureStreak() },
        markTimeGetFailureAndNeedSelfHeal = { force -> legacy.markTimeGetFailureAndNeedSelfHeal(force) },
        resetDeviceService = { DeviceService.reset() },
    )

/**
 * clearLoadingState sets loading to false and restores a fresh LoadingProgress, matching
 * deviceFullInfoEnv.
 */
fun DeviceManager.clearDeviceSessionsEnv(): ClearDeviceSessionsEnvironment =
    ClearDeviceSessionsEnvironment(
        onProgress = { _loadingProgress.value = it },
        setLoading = { value ->
            isLoading = value
            _isLoadingState.value = value
        },
        clearLoadingState = {
            isLoading = false
            _isLoadingState.value = false
            _loadingProgress.value = LoadingProgress()
        },
        currentDevice = { device },
        readStatus = {
            val raw = instrument.perform(
                report = instrument.makeReport(UsbCommands.GET_STATUS),
            )
            Device.Builder.parseDeviceStatus(raw)
        },
        setStatusOff = { instrument.perform(OnlineStatusHidOps.offReport(instrument::makeReport)) },
        clearMft = { instrument.clearMftLikeLegacy() },
        eraseFlash = { instrument.eraseFlashLikeLegacy() },
        refreshAfterErase = { expected ->
            withContext(Dispatchers.Main.immediate) {
                // An empty block inside the transaction runs only the device checks. It throws if
                // the connected device is no longer the expected one, and then
                // clearDeviceSessionsIfExpected is not reached. Main.immediate runs the check
                // without a dispatch when the caller is already on the main thread.
                withConnectedDeviceTransaction(expected) { }
            }
            clearDeviceSessionsIfExpected(expected)
        },
        withDeviceTransaction = { dev, op -> withConnectedDeviceTransaction(dev, op) },
    )

/**
 * Runs block inside transport.withTransaction, after confirming that the connected device is
 * expectedForThisRequest. The block's value is returned unchanged. On a mismatch, check throws
 * IllegalStateException with the message below, and block never runs.
 */
internal fun <T> DeviceManager.withConnectedDeviceTransaction(
    expectedForThisRequest: Device,
    block: () -> T,
): T = transport.withTransaction {
    // Fails when the connected device is not the one this request was made for.
    fun checkTarget(matches: Boolean) {
        // The condition needs both the caller's result and device == expectedForThisRequest, so
        // the identity test is repeated on every call of this helper.
        check(matches && device == expectedForThisRequest) {
            "Connected device does not match the requested device"
        }
    }

    // Passing true makes this first call test only that device equals the expected device, on
    // every platform, before any report is sent.
    checkTarget(matches = true)
    // Off Android, re-read the device type and serial number and check them against the expected device.
    if (currentPlatform != Platform.ANDROID) {
        // These reports go through transport.performReport and HidReportOps.makeReport directly,
        // not through instrument, so they are sent within the same transaction the block will use.
        // The builder is seeded with the GET_DEVICE_TYPE reply.
        val deviceBuilder = Device.Builder(
            transport.performReport(
                HidReportOps.makeReport(UsbCommands.GET_DEVICE_TYPE),
            ),
        )
        // The GET_SERIAL_NUMBER reply is parsed into the same builder, so both peeked values below
        // come from this one exchange.
        deviceBuilder.parseSerialNumber(
            transport.performReport(
                HidReportOps.makeReport(UsbCommands.GET_SERIAL_NUMBER),
            ),
        )
        // Example: if the type matches but the peeked serial differs from
        // expectedForThisRequest.serialNumber, matches is false and check throws before block
        // runs.
        checkTarget(
            matches = deviceBuilder.peekedDeviceType() == expectedForThisRequest.type &&
                deviceBuilder.peekedSerialNumber() == expectedForThisRequest.serialNumber,
        )
    }
    // Reached only when every check passed; its result becomes the transaction's result.
    block()
}

// Builds the environment objects that the device operations use to reach DeviceManager state,
// the instrument, the legacy and online facades and the loading progress.
internal fun DeviceManager.onlineStopEnv(): OnlineStopEnvironment =
    OnlineStopEnvironment(
        clearSessionCatalog = {
            sessionOps.sessionInfosValue = emptyList()
            sessionCacheOps.clear()
            hostSessionDataDeviceSerial = null
        },
        ensureDeviceOff = { online.ensureOnlineStatusOff() },
        reloadCatalog = { forceRefresh -> instrument.loadSessionsDataImpl(false, null, forceRefresh) },
    )


/**
 * Exposes the online stop steps as separate switches. Pause and monitoring state live in
 * onlineOps. cancelPolling nulls onlinePollingJob after cancelling it, so a later cancel or null
 * test sees no job. clearUiPauseAndMarkSaved differs from clearUiPauseFlags only by also setting
 * lastStopSavedToDevice. stopWithOffEnv builds a fresh OnlineStopEnvironment on each call.
 */
internal fun DeviceManager.onlineStopLifecycleEnv(): OnlineStopLifecycleEnvironment =
    OnlineStopLifecycleEnvironment(
        isTrainingDemoActive = { trainingDemoActive() },
        setLastStopRequestedOff = { onlineOps.lastStopRequestedOff = it },
        disableMonitoring = {
            onlineOps.monitoringEnabled = false
            onlineOps.ownerHidPath = null
        },
        cancelPolling = {
            onlinePollingJob?.cancel()
            onlinePollingJob = null
        },
        clearUiPauseFlags = {
            onlineOps.uiPausedWithDeviceOn = false
            onlineOps.uiPaused = false
        },
        enterUiPauseWithDeviceOn = {
            onlineOps.uiPausedWithDeviceOn = true
            onlineOps.uiPaused = true
        },
        clearUiPauseAndMarkSaved = {
            onlineOps.uiPausedWithDeviceOn = false
            onlineOps.uiPaused = false
            onlineOps.lastStopSavedToDevice = true
        },
        recomputePhase = { online.recomputeMonitoringPhase() },
        stopWithOffEnv = { onlineStopEnv() },
    )


/**
 * Two report makers are offered: makeReport takes a command with count and offset, while
 * makeStatusReport takes the command alone. onDeviceStatusChanged publishes a presentation change
 * rather than writing device state.
 */
internal fun DeviceManager.onlineStatusEnv(): OnlineStatusEnvironment =
    OnlineStatusEnvironment(
        currentDevice = { device },
        perform = { report -> instrument.perform(report) },
        makeReport = { cmd, count, offset -> instrument.makeReport(cmd, count, offset) },
        makeStatusReport = { command -> instrument.makeReport(command) },
        onDeviceStatusChanged = { publishDevicePresentationChanged() },
    )


/**
 * performGetMeasureLast sends GET_MEASURE_LAST. onLastMeasure stores whatever value the operation
 * hands it in _lastMeasure, with no further checks here.
 */
internal fun DeviceManager.onlineLastMeasureRefreshEnv(): OnlineLastMeasureRefreshEnvironment =
    OnlineLastMeasureRefreshEnvironment(
        currentDevice = { device },
        performGetMeasureLast = { instrument.perform(instrument.makeReport(UsbCommands.GET_MEASURE_LAST)) },
        onLastMeasure = { _lastMeasure.value = it },
    )


/**
 * deviceName yields an empty string instead of null when no device is connected. reloadCatalog
 * asks loadSessionsDataImpl for the catalog, with false as its first argument.
 * clearPendingLegacyDecision nulls the same legacyOps.pendingDecision that legacyNonOffDialogEnv
 * reads.
 */
internal fun DeviceManager.safeSessionSaveEnv(): SafeSessionSaveEnvironment =
    SafeSessionSaveEnvironment(
        onProgress = { _loadingProgress.value = it },
        clearPendingLegacyDecision = { legacyOps.pendingDecision = null },
        ensureDeviceOff = { online.ensureOnlineStatusOff() },
        reloadCatalog = { instrument.loadSessionsDataImpl(false, null) },
        deviceName = { device?.name.orEmpty() },
    )


/**
 * The save lock holds while a legacy normalization runs or a load is in progress. The wrapped save
 * environment is built once here, not per call, and clearLoading clears both loading copies and
 * empties the progress.
 */
internal fun DeviceManager.safeSessionSaveLaunchEnv(): SafeSessionSaveLaunchEnvironment =
    SafeSessionSaveLaunchEnvironment(
        isSaveFlowLocked = { legacyOps.normalizeInProgress || isLoading },
        device = { device },
        setLoading = {
            isLoading = it
            _isLoadingState.value = it
        },
        clearLoading = {
            isLoading = false
            _isLoadingState.value = false
            _loadingProgress.value = LoadingProgress()
        },
        onProgress = { _loadingProgress.value = it },
        saveEnv = safeSessionSaveEnv(),
    )


/**
 * isSaveFlowLocked uses the same test as safeSessionSaveLaunchEnv: normalize in progress, or a
 * load running. Keep-all and delete-all only set userChoseKeepSessions to true or false.
 * onReloadAfterSuccess launches the online auto start in scope and returns without waiting for it.
 */
internal fun DeviceManager.legacyNonOffDialogEnv(): LegacyNonOffDialogEnvironment =
    LegacyNonOffDialogEnvironment(
        device = { device },
        pending = { legacyOps.pendingDecision },
        isSaveFlowLocked = { legacyOps.normalizeInProgress || isLoading },
        onApplyKeepAll = { legacyOps.userChoseKeepSessions = true },
        onApplyDeleteAll = { legacyOps.userChoseKeepSessions = false },
        clearPendingDecision = { legacyOps.pendingDecision = null },
        getSessionsList = { instrument.getSessions(false) },
        normalizeForSave = { legacy.legacyNormalizeDeviceLikeSave(null) },
        onReloadAfterSuccess = { scope.launch { legacyNonOffDialogStartOnlineAutoStart() } },
    )


/**
 * setLoadingFlag resets the progress only when loading turns off, so progress published during the
 * flow stays visible until the end. runNormalizationFlow runs the blocking normalization first and
 * reloads the catalog second, so the reload reads the device after normalization has run.
 */
internal fun DeviceManager.legacyNormalizeLaunchEnv(): LegacyNormalizeLaunchEnvironment =
    LegacyNormalizeLaunchEnvironment(
        setLoadingProgress = { _loadingProgress.value = it },
        isAlreadyNormalizing = { legacyOps.normalizeInProgress },
        setNormalizeInProgress = { legacyOps.normalizeInProgress = it },
        device = { device },
        setLoadingFlag = {
            isLoading = it
            _isLoadingState.value = it
            if (!it) _loadingProgress.value = LoadingProgress()
        },
        runNormalizationFlow = {
            legacy.normalizeDeviceLegacySaveFlowBlocking()
            instrument.loadSessionsDataImpl(false, null)
        },
    )

// Builders that wire the state of a DeviceManager into the environments used by the device operations.
internal fun DeviceManager.legacyMrYesLaunchEnv(): LegacyMrYesLaunchEnvironment =
    LegacyMrYesLaunchEnvironment(
        setLoadingProgress = { _loadingProgress.value = it },
        getLegacyNormalizeInProgress = { legacyOps.normalizeInProgress },
        setLegacyNormalizeInProgress = { legacyOps.normalizeInProgress = it },
        getDevice = { device },
        setLoading = {
            isLoading = it
            _isLoadingState.value = it
            // Progress is reset once loading ends
            if (!it) {
                _loadingProgress.value = LoadingProgress()
            }
        },
        legacyMainFormSaveMrYes = { legacy.legacyMainFormSaveMrYesFlowBlocking() },
        refreshDeviceInfoAfterSave = { instrument.getFullInfoSuspend() },
    )

/**
 * clearSessionCaches empties the session cache and the host measurement caches, and nulls the
 * serial that host session data was tagged with. setDevice replaces the manager's device with
 * whatever the operation built from the adjust payload.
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
 * Gives the hazard config write its gate through isConfigWriteAllowed, its error slot through
 * setLastConfigWriteError, and its catalog steps: device off, MFT clear, cache clear, session info
 * read and catalog set. The new catalog goes through sessionOps.setCatalog, unlike the direct
 * sessionInfosValue writes elsewhere in this file. readSessionInfos passes its argument through
 * unchanged.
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
        readSessionInfos = { instrument.readSessionInfos(it) },
        setSessionCatalog = { sessionOps.setCatalog(it) },
        writeConfig = { instrument.writeConfig() },
        refreshHazardLatchAlert = { hazard.refreshHazardLatchAlert() },
    )

/**
 * The smallest hazard environment: the current device, a config write and an alert refresh, with
 * no loading progress or catalog access.
 */
internal fun DeviceManager.hazardLatchClearEnv(): HazardLatchClearEnvironment =
    HazardLatchClearEnvironment(
        getDevice = { device },
        writeConfig = { instrument.writeConfig() },
        refreshHazardLatchAlert = { hazard.refreshHazardLatchAlert() },
    )

/**
 * hazardClearEnv is a lambda, so the inner environment is built on each call. This differs from
 * safeSessionSaveLaunchEnv, which builds its save environment once, when the launch environment is
 * created.
 */
internal fun DeviceManager.hazardLatchClearLaunchEnv(): HazardLatchClearLaunchEnvironment =
    HazardLatchClearLaunchEnvironment(
        getDevice = { device },
        hazardClearEnv = { hazardLatchClearEnv() },
    )

/**
 * Monitoring stops passively, without switching the device off. The device,
 * telemetry and session counts are all cleared here.
 */
internal fun DeviceManager.deviceResetEnv(): DeviceResetEnvironment =
    DeviceResetEnvironment(
        stopOnlineMonitoring = { online.stopOnlineMonitoring(switchToOff = false, passiveStop = true) },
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
 * clearSessionHostState clears the same fields as clearJournals in legacyNormalizeEnv, except
 * dataBuilder, which it leaves as it is. resetLegacyUserChoice sets keep-sessions back to false
 * and drops any pending decision. The time read is scheduled on scope through
 * schedulePostConnectDeviceTimeRead, so connecting does not wait for it.
 */
internal fun DeviceManager.deviceConnectEnv(): DeviceConnectEnvironment =
    DeviceConnectEnvironment(
        deferUsbConnectForTraining = { trainingDemo.deferUsbConnect() },
        clearOfflineState = { ecl.clearOfflineDevice() },
        clearSessionHostState = {
            data = null
            _dataFlow.value = null
            sessionOps.sessionInfosValue = emptyList()
            sessionOps.sessionsCountValue = 0
            sessionCacheOps.clear()
            hostSessionDataDeviceSerial = null
            _lastMeasure.value = null
        },
        resetLegacyUserChoice = {
            legacyOps.userChoseKeepSessions = false
            legacyOps.pendingDecision = null
        },
        clearChartViolationThresholds = { hazardOps.chartViolationThresholds = emptyList() },
        isNormalizeInProgress = { legacyOps.normalizeInProgress },
        scheduleForcedDeviceTimeRead = {
            scope.schedulePostConnectDeviceTimeRead {
                // The training demo state is tested when the scheduled block runs, not when it is
                // scheduled. If demo mode starts in between, the read is skipped.
                if (!trainingDemoActive()) {
                    instrument.getDeviceTime(true)
                }
            }
        },
        startOnlineStatusWatch = { online.launchDeviceStatusWatch() },
    )

/**
 * resetHostState builds a fresh deviceResetEnv and passes it to DeviceConnectOps.resetHostState. A
 * disconnect therefore runs the same passive monitoring stop, job cancellation and state clearing
 * as a device reset.
 */
internal fun DeviceManager.deviceDisconnectEnv(): DeviceDisconnectEnvironment =
    DeviceDisconnectEnvironment(
        deferUsbDisconnectForTraining = { trainingDemo.deferUsbDisconnect() },
        isNormalizeInProgress = { legacyOps.normalizeInProgress },
        resetHostState = { DeviceConnectOps.resetHostState(deviceResetEnv()) },
    )
