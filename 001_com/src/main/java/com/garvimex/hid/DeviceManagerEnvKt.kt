package com.garvimex.hid

import com.garvimex.common.Platform
import com.garvimex.common.currentPlatform
import com.garvimex.device.Device
import com.garvimex.hid.deviceops.ClearDeviceSessionsEnvironment
import com.garvimex.hid.deviceops.DeviceFullInfoEnvironment
import com.garvimex.hid.deviceops.DeviceTimeReadEnvironment
import com.garvimex.hid.deviceops.HidReportOps
import com.garvimex.hid.deviceops.LegacyNormalizeEnvironment
import com.garvimex.hid.deviceops.OnlineStatusHidOps
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * clearJournals drops every host-side copy of session data and the last measure, so nothing from
 * the erased journals stays visible.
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
 * scheduleLoadDeviceFullInfo starts a coroutine in scope and returns without waiting for it.
 */
fun DeviceManager.deviceFullInfoEnv(): DeviceFullInfoEnvironment =
    DeviceFullInfoEnvironment(
        perform = { report -> instrument.perform(report) },
        makeReport = { cmd -> instrument.makeReport(cmd) },
        makeReportWithAddress = { cmd, count, offset ->
            instrument.makeReport(cmd, count, offset)
        },
        readAdjustPayload = { instrument.readAdjustPayload() },
        setDevice = { dev -> device = dev },
        activeHidPath = { DeviceService.activeHidPath },
        updateUsbHint = { path, text -> usbHostState.updateHint(path, text) },
        updateUsbStatus = { path, status -> usbHostState.updateStatus(path, status) },
        normalizeInProgress = { legacyOps.normalizeInProgress },
        legacyAutoNormalizeSuppressed = { legacy.legacyAutoNormalizeSuppressed() },
        userChoseKeepSessions = { legacyOps.userChoseKeepSessions },
        pendingLegacyNormalizeDecision = { legacyOps.pendingDecision },
        setPendingLegacyNormalizeDecision = { value -> legacyOps.pendingDecision = value },
        loadSessionsHeaderFull = { instrument.loadSessionsDataImpl(true, null, true) },
        loadSessionsHeaderSilentForeground = {
            instrument.loadSessionsDataImpl(false, null)
        },
        syncViolationThresholds = { hazard.syncViolationThresholdsFromDeviceConfig() },
        refreshHazardLatchAlert = { hazard.refreshHazardLatchAlert() },
        resetLoadingSessionsState = {
            loading = false
            _isLoadingState.value = false
            _loadingProgress.value = LoadingProgress()
        },
        scheduleLoadDeviceFullInfo = { scope.launch { loadDeviceFullInfo() } },
        trainingDemoActive = this::trainingDemoActive,
    )

/**
 * Time reads count as busy while a legacy normalize runs and also while optional HID reads are
 * kept quiet.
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
        markTimeGetFailureAndNeedSelfHeal = { th -> legacy.markTimeGetFailureAndNeedSelfHeal(th) },
        resetDeviceService = { DeviceService.reset() },
    )

/**
 * resetLoadingSessionsState sets loading to false and restores a fresh LoadingProgress, matching
 * deviceFullInfoEnv.
 */
fun DeviceManager.clearDeviceSessionsEnv(): ClearDeviceSessionsEnvironment =
    ClearDeviceSessionsEnvironment(
        setLoadingProgress = { _loadingProgress.value = it },
        setLoadingState = { value ->
            loading = value
            _isLoadingState.value = value
        },
        resetLoadingSessionsState = {
            loading = false
            _isLoadingState.value = false
            _loadingProgress.value = LoadingProgress()
        },
        device = { device },
        getStatus = {
            val raw = instrument.perform(
                report = instrument.makeReport(UsbCommands.GET_STATUS),
            )
            Device.Builder.parseDeviceStatus(raw)
        },
        setOff = { instrument.perform(OnlineStatusHidOps.offReport(instrument::makeReport)) },
        clearMft = { instrument.clearMftLikeLegacy() },
        eraseFlash = { instrument.eraseFlashLikeLegacy() },
        assertDeviceMatches = { expected ->
            withContext(Dispatchers.Main.immediate) {
                // The block is empty on purpose: the transaction runs only for its device checks,
                // which throw when the connected device differs from the expected one.
                withConnectedDeviceTransaction(expected) { }
            }
        },
        withConnectedDeviceTransaction = { dev, erase -> withConnectedDeviceTransaction(dev, erase) },
    )

private fun <T> DeviceManager.withConnectedDeviceTransaction(
    expectedForThisRequest: Device,
    block: () -> T,
): T = transport.withTransaction {
    // Fails when the connected device is not the one this request was made for.
    fun checkTarget(matches: Boolean) {
        // A failed check throws IllegalStateException with this message and ends the transaction.
        check(matches && device == expectedForThisRequest) {
            "Connected device does not match the requested device"
        }
    }

    // With matches = true, this first check compares only the current device to the expected one,
    // before any HID report is sent.
    checkTarget(matches = true)
    // Off Android, re-read the device type and serial number and check them against the expected device.
    if (currentPlatform != Platform.ANDROID) {
        // The device type and serial number are read into one builder, within the same transaction
        // as the block.
        val deviceCheckResponse = Device.Builder(
            transport.performReport(
                HidReportOps.makeReport(UsbCommands.GET_DEVICE_TYPE),
            ),
        )
        deviceCheckResponse.parseSerialNumber(
            transport.performReport(
                HidReportOps.makeReport(UsbCommands.GET_SERIAL_NUMBER),
            ),
        )
        // A type or serial mismatch throws here, so the block never runs against a different
        // device.
        checkTarget(
            matches = deviceCheckResponse.peekedDeviceType() == expectedForThisRequest.type &&
                deviceCheckResponse.peekedSerialNumber() == expectedForThisRequest.serialNumber,
        )
    }
    // Reached only after every check has passed; its result becomes the transaction's result.
    block()
}
