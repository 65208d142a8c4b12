/*
 * Both builders return objects whose members are closures over the receiver, so each call reads
 * the manager's current device, instrument and flows rather than values copied when the
 * environment was built. The legacy environment reaches the hardware through instrument reports,
 * session loading and HID resets, and can wipe the manager's cached session data. The polling
 * environment reads its settings from onlineOps and DeviceService and publishes the latest
 * measurement into _lastMeasure.
 */
package com.garvimex.hid

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.device.Device
import com.garvimex.hid.deviceops.LegacyMrYesEnvironment
import com.garvimex.hid.deviceops.LegacyMrYesHelpers
import com.garvimex.hid.deviceops.OnlinePollingEnvironment
import com.garvimex.hid.deviceops.OnlineStatusHidOps
import kotlinx.coroutines.delay

// Extension builders on DeviceManager. Each one wires the device instrument,
// session data and polling state into the environment object that its feature
// expects, using lambdas and suspend blocks over the manager.
internal fun DeviceManager.legacyMrYesEnv(): LegacyMrYesEnvironment {
    // The status read, both off reports and the post-reset probe each build and send a fresh
    // report through instrument.perform at call time. clearSessionDataCaches resets six pieces of
    // manager state together, covering data, both flows, the builder, the session cache and the
    // host serial, so no stale session survives a reset.
    return LegacyMrYesEnvironment(
        setLoadingProgress = { _loadingProgress.value = it },
        isConfigWriteAllowed = { instrument.isConfigWriteAllowed() },
        currentDevice = { this@legacyMrYesEnv.device },
        setLastConfigWriteError = { instrument.lastConfigWriteError = it },
        getLastConfigWriteError = { instrument.lastConfigWriteError },
        readDeviceStatus = {
            Device.Builder.parseDeviceStatus(instrument.perform(instrument.makeReport(UsbCommands.GET_STATUS)))
        },
        buildLegacyOffReport = { instrument.perform(OnlineStatusHidOps.offReport(instrument::makeReport)) },
        clearMftLikeLegacy = { instrument.clearMftLikeLegacy() },
        readSessionInfos = { deviceStatus -> instrument.readSessionInfos(deviceStatus) },
        setSessionCatalog = { sensors -> sessionOps.setCatalog(sensors) },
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
                    // The 600 ms pause uses delay, which suspends rather than blocks, so this
                    // block must run inside a coroutine.
                    delay(600)
                    // This second attempt is not wrapped, so if it also throws, its exception
                    // leaves the lambda and reaches whoever called reloadSessionsAfterResetImpl.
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
 * Builds the polling environment from closures, so each call reads the monitoring flag, the owner
 * path, DeviceService.activeHidPath and the interval afresh. Changes made between polls are
 * therefore seen without rebuilding the environment.
 */
internal fun DeviceManager.onlinePollingEnv(): OnlinePollingEnvironment {
    // getLastMeasure sends a GET_MEASURE_LAST report and returns the raw reply unparsed, leaving
    // parsing to the caller. appendHistoryPoint always passes a fixed 1500 as the third argument
    // to onlineOps.appendHistoryPoint.
    return OnlinePollingEnvironment(
        monitoringEnabled = { onlineOps.monitoringEnabled },
        onlineOwnerPath = { onlineOps.ownerHidPath },
        activeHidPath = { DeviceService.activeHidPath },
        pollIntervalSec = { onlineOps.pollIntervalSec },
        currentDevice = { this@onlinePollingEnv.device },
        getLastMeasure = {
            instrument.perform(instrument.makeReport(UsbCommands.GET_MEASURE_LAST))
        },
        setLastMeasure = { measure -> _lastMeasure.value = measure },
        appendHistoryPoint = { allData, lastMeasureNum ->
            onlineOps.appendHistoryPoint(allData, lastMeasureNum, 1500)
        },
    )
}
