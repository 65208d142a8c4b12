/*
 * Builds the lambda bundles that the device operations receive. Each lambda reads or writes
 * DeviceManager state at the moment it is called, so an environment sees current values even if it
 * is kept after construction. The state these bundles share includes dataBuilder, _dataFlow, the
 * loading flags and progress, and the session, ECL and online helper objects. HID traffic always
 * goes through instrument.makeReport and then instrument.perform.
 * ensureDeviceOffForDataCatalogWrite is the only suspend function here and the only one that sends
 * reports itself.
 */
package com.garvimex.hid

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.getCurrentPlatform
import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus
import com.garvimex.device.data.DeviceData
import com.garvimex.hid.deviceops.EclLoadEnvironment
import com.garvimex.hid.deviceops.EclSaveWhenReadyEnvironment
import com.garvimex.hid.deviceops.HazardConfigWriteLaunchEnvironment
import com.garvimex.hid.deviceops.DeviceMeasureEnvironment
import com.garvimex.hid.deviceops.HostMeasurementCacheEnvironment
import com.garvimex.hid.deviceops.LegacyHidBlockingEnvironment
import com.garvimex.hid.deviceops.OnlinePhaseEnvironment
import com.garvimex.hid.deviceops.OnlineStatusHidOps
import com.garvimex.hid.deviceops.SessionSnapshotEnvironment
import kotlinx.coroutines.delay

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
 * clearLoadingUi resets the setLoading flag, the loading state flow and the progress to a default
 * LoadingProgress in one call, so none of the three is left showing loading.
 */
internal fun DeviceManager.eclSaveWhenReadyEnv(): EclSaveWhenReadyEnvironment =
    EclSaveWhenReadyEnvironment(
        hasFullDataCached = { ecl.isFullSessionDataCached() },
        loadSessionsData = { instrument.loadSessionsDataImpl(true, null) },
        saveEclConfig = { path -> ecl.saveEclConfig(path) },
        clearLoadingUi = {
            setLoading(false)
            _isLoadingState.value = false
            _loadingProgress.value = LoadingProgress()
        },
    )

// Switches the device off if needed and re-reads its status after a short wait.
internal suspend fun DeviceManager.ensureDeviceOffForDataCatalogWrite() {
    // With no device connected it returns without sending any report.
    val dev = device ?: return
    // The status is queried fresh from the device instead of trusting dev.status, which may be
    // stale.
    val status = Device.Builder.parseDeviceStatus(instrument.perform(instrument.makeReport(UsbCommands.GET_STATUS)))
    // Any status other than OFF triggers the switch-off, not just a single "on" state.
    if (status != DeviceStatus.OFF) {
        // The progress message set here is not cleared by this function, so the caller must reset
        // _loadingProgress afterwards.
        _loadingProgress.value = LoadingProgress(true, I18n.deviceString(TrKey.OPS_SWITCH_DEVICE_OFF))
        instrument.perform(OnlineStatusHidOps.offReport(instrument::makeReport))
        // Waits 500 ms so the second GET_STATUS is not sent immediately after the off report.
        delay(500)
        // Only this second reading is stored on dev. When the device was already OFF, dev.status
        // is left untouched.
        dev.updateStatus(Device.Builder.parseDeviceStatus(instrument.perform(instrument.makeReport(UsbCommands.GET_STATUS))))
    }
}
/**
 * setLoading(false) also resets progress to default, while setLoading(true) keeps whatever
 * progress is already shown. requireDevice may return null.
 */
internal fun DeviceManager.hazardConfigWriteLaunchEnv(): HazardConfigWriteLaunchEnvironment =
    HazardConfigWriteLaunchEnvironment(
        requireDevice = { device },
        setLoading = { loading ->
            setLoading(loading)
            _isLoadingState.value = loading
            if (!loading) _loadingProgress.value = LoadingProgress()
        },
        setLastError = { msg -> instrument.setLastConfigWriteError(msg) },
        writeLatchOnly = { hazard.writeHazardConfigLatchOnlyBlocking() },
        writeFullSession = { hazard.writeHazardConfigWithSessionClearBlocking() },
    )
/**
 * Each lambda sends exactly one report. Triggering a measurement and reading the last one are
 * separate calls whose order the caller controls.
 */
internal fun DeviceManager.deviceMeasureEnv(): DeviceMeasureEnvironment =
    DeviceMeasureEnvironment(
        requireDevice = { device },
        measureOnce = { instrument.perform(instrument.makeReport(UsbCommands.LET_MEASURE_ONCE)) },
        readLastMeasure = { instrument.perform(instrument.makeReport(UsbCommands.GET_MEASURE_LAST)) },
    )

/**
 * The offline device and the cleared host serial are set before the data, and the file name is set
 * after it, whichever branch runs.
 */
internal fun DeviceManager.eclLoadEnv(): EclLoadEnvironment =
    EclLoadEnvironment(
        applyDeviceData = { dev, importedData, fileName ->
            eclOps.setOfflineDeviceValue(dev)
            setHostSessionDataDeviceSerial(null)
            if (importedData != null) {
                // The stored data, its flow, the session list and the session count are updated
                // together, so the count always equals sessions.size. For example, three imported
                // sessions give a count of 3.
                setData(importedData)
                _dataFlow.value = importedData
                sessionOps.setSessionInfosValue(importedData.sessions)
                sessionOps.setSessionsCountValue(importedData.sessions.size)
            } else {
                // A null import clears all four values to their empty form: no data, an empty list
                // and a count of 0.
                setData(null)
                _dataFlow.value = null
                sessionOps.setSessionInfosValue(emptyList())
                sessionOps.setSessionsCountValue(0)
            }
            eclOps.setOfflineEclFileNameValue(fileName)
        },
    )

/**
 * Every getter reads live onlineOps, DeviceService or device fields, and setPhase is the only
 * writer in this bundle.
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
 * Each cache is cleared by its own lambda, so the receiving operation chooses which ones to reset
 * and in what order.
 */
internal fun DeviceManager.hostMeasurementCacheEnv(): HostMeasurementCacheEnvironment =
    HostMeasurementCacheEnvironment(
        clearEclFile = { setData(null) },
        clearDeviceDataFlow = { _dataFlow.value = null },
        clearDataBuilder = { dataBuilder = null },
        clearEclCache = { sessionCacheOps.clear() },
        resetHostSerial = { setHostSessionDataDeviceSerial(null) },
        clearLastMeasure = { _lastMeasure.value = null },
    )

/**
 * The platform is looked up again on each call rather than once when the environment is built.
 */
internal fun DeviceManager.legacyHidBlockingEnv(): LegacyHidBlockingEnvironment =
    LegacyHidBlockingEnvironment(
        currentPlatform = { getCurrentPlatform() },
        perform = { report -> instrument.perform(report) },
        makeReport = { cmd -> instrument.makeReport(cmd) },
    )
