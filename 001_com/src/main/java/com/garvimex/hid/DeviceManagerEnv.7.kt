/*
 * Assembles the environment objects that the deviceops code runs on, out of one DeviceManager's
 * state and operations. Most values are lambdas that capture the manager, so the device, flags and
 * jobs are read when the lambda runs, not when the environment is built. Arguments produced by
 * calling another env factory are built once, when the enclosing environment is created. The
 * online environments nest: the status watch holds the status reaction, and the reaction holds the
 * auto-start environment.
 */
package com.garvimex.hid

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.currentPlatform
import com.garvimex.device.Device
import com.garvimex.device.masswrite.MassConfigWriteController
import com.garvimex.hid.deviceops.ConfigPublicFacadeEnvironment
import com.garvimex.hid.deviceops.DeviceInstrumentFacadeEnvironment
import com.garvimex.hid.deviceops.EclManagerFacadeEnvironment
import com.garvimex.hid.deviceops.HazardManagerFacadeEnvironment
import com.garvimex.hid.deviceops.OnlineAutoStartEnvironment
import com.garvimex.hid.deviceops.OnlineDeviceStatusReactionEnvironment
import com.garvimex.hid.deviceops.OnlineDeviceStatusWatchEnvironment
import com.garvimex.hid.deviceops.OnlineManagerFacadeEnvironment

// Builds the online monitoring, configuration, hazard, ECL and instrument environments
// from a DeviceManager.
fun DeviceManager.onlineAutoStartEnv(): OnlineAutoStartEnvironment =
    OnlineAutoStartEnvironment(
        trainingDemoActive = { this.trainingDemoActive() },
        massConfigActive = { MassConfigWriteController.isActive() },
        legacyDecisionActive = { this.legacyOps.pendingDecision != null },
        monitoringEnabled = { this.onlineOps.monitoringEnabled },
        getDevice = { this.device },
        startMonitoringWithReset = { this.online.startOnlineMonitoring() },
    )

/**
 * Both this environment and its auto-start child read onlineOps.monitoringEnabled live. The stop
 * call is flagged with fromStatusChange = true, so the stop lifecycle can tell it apart from a
 * user stop.
 */
fun DeviceManager.onlineStatusReactionEnv(): OnlineDeviceStatusReactionEnvironment =
    OnlineDeviceStatusReactionEnvironment(
        autoStartEnv = this.onlineAutoStartEnv(),
        monitoringEnabled = { this.onlineOps.monitoringEnabled },
        clearOnlineHistory = { this.online.clearOnlineHistory() },
        stopMonitoringSuspend = { this.online.stopOnlineMonitoringSuspend(false, fromStatusChange = true) },
        recomputeMonitoringPhase = { this.online.recomputeMonitoringPhase() },
    )

/**
 * A device that is present still counts as disconnected while the training demo is active.
 * readStatus sends a GET_STATUS report through the instrument and parses the reply.
 */
fun DeviceManager.onlineStatusWatchEnv(): OnlineDeviceStatusWatchEnvironment =
    OnlineDeviceStatusWatchEnvironment(
        isConnected = { this.device != null && !this.trainingDemoActive() },
        readStatus = {
            Device.Builder.parseDeviceStatus(this.instrument.perform(this.instrument.makeReport(UsbCommands.GET_STATUS)))
        },
        applyStatus = { status ->
            val device = this.device ?: return@OnlineDeviceStatusWatchEnvironment
            DeviceService.activeHidPath?.let { path ->
                this.usbHostState.updateStatus(path, status)
            }
            if (device.status != status) {
                // The host-side USB record above is refreshed on every call that has an active HID
                // path. The device itself is updated only when the status differs, so repeated
                // polls of the same status send no presentation events. If there is no device,
                // nothing is applied, including the host record.
                device.updateStatus(status)
                // This runs after updateStatus, so listeners that read the device see the new
                // status.
                this.publishDevicePresentationChanged()
            }
        },
        statusReactionEnv = this.onlineStatusReactionEnv(),
    )

/**
 * The phase, display, status-change, refresh, stop and polling environments are built here, once.
 * A start environment is built for each attempt, and a fresh status-watch environment is built
 * each time it is requested. Cancelling the status watch also clears the stored job reference.
 */
fun DeviceManager.onlineManagerFacadeEnvironment(): OnlineManagerFacadeEnvironment =
    OnlineManagerFacadeEnvironment(
        recomputeMonitoringPhase = this.onlinePhaseEnv(),
        updateOnlineStatusDisplay = this.onlineStatusEnv(),
        handleOnlineDeviceStatusChange = this.onlineDeviceStatusChangeEnv(),
        refreshLastOnlineMeasureAfterStart = this.onlineLastMeasureRefreshEnv(),
        startOnlineMonitoring = { attempt -> this.onlineStartEnv(attempt) },
        stopOnlineMonitoringSuspend = this.onlineStopLifecycleEnv(),
        applyOnlinePollingState = this.onlinePollingEnv(),
        setOnlineLifecycleJob = { job -> this.onlineLifecycleJob = job },
        setOnlinePollingJob = { job -> this.onlinePollingJob = job },
        cancelOnlinePollingJob = { this.onlinePollingJob?.cancel() },
        onlineStatusWatchEnv = { this.onlineStatusWatchEnv() },
        setOnlineStatusWatchJob = { job -> this.onlineStatusWatchJob = job },
        cancelOnlineStatusWatchJob = {
            this.onlineStatusWatchJob?.cancel()
            this.onlineStatusWatchJob = null
        },
    )

/**
 * currentPlatform is read each time the lambda is called. The config write and adjust environments
 * are fixed when this facade is constructed.
 */
fun DeviceManager.configPublicFacadeEnvironment(): ConfigPublicFacadeEnvironment =
    ConfigPublicFacadeEnvironment(
        getDevice = { this.device },
        getCurrentPlatform = { currentPlatform },
        trainingDemoActive = { this.trainingDemoActive() },
        configWriteEnv = this.configWriteEnv(),
        adjustRefreshEnv = this.adjustRefreshEnv(),
        adjustWriteEnv = this.adjustWriteEnv(),
    )

/**
 * The launch entries start hazard work, and performHazardConfigWrite runs the config write itself.
 * All three are built when this facade is constructed.
 */
fun DeviceManager.hazardManagerFacadeEnvironment(): HazardManagerFacadeEnvironment =
    HazardManagerFacadeEnvironment(
        launchHazardWrite = this.hazardConfigWriteLaunchEnv(),
        performHazardConfigWrite = this.hazardConfigWriteEnv(),
        launchHazardLatchClear = this.hazardLatchClearLaunchEnv(),
    )

/**
 * The device and the ECL data are read at call time. The curve load, the save, and the save that
 * waits until ready each get their own environment.
 */
fun DeviceManager.eclManagerFacadeEnvironment(): EclManagerFacadeEnvironment =
    EclManagerFacadeEnvironment(
        getDevice = { this.device },
        getData = { this.data },
        readCurvesNow = this.eclLoadEnv(),
        saveCurvesNow = this.eclSaveEnv(),
        launchSaveWhenReady = this.eclSaveWhenReadyLaunchEnv(),
    )

/**
 * Session clearing is offered two ways: as a blocking call on the instrument for an explicit
 * device, and as an environment. The full info read is likewise offered both as an environment and
 * as a direct suspend call.
 */
fun DeviceManager.deviceInstrumentFacadeEnvironment(): DeviceInstrumentFacadeEnvironment =
    DeviceInstrumentFacadeEnvironment(
        getDevice = { this.device },
        usbTransportEnv = this.usbTransportEnv(),
        performDeviceReset = this.deviceResetEnv(),
        syncDeviceTimeLaunch = this.deviceTimeLaunchEnv(),
        clearDeviceSessionsBlocking = { device -> this.instrument.clearDeviceSessionsBlocking(device) },
        clearDeviceSessionsEnv = this.clearDeviceSessionsEnv(),
        readDeviceStatusNow = this.deviceStatusReadEnv(),
        performDeviceInfoRead = this.deviceFullInfoEnv(),
        deviceInfoReadSuspend = { this.instrument.getFullInfoSuspend() },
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
        // check throws IllegalStateException with this localized message if any condition fails.
        // The device comparison uses identity, so a reconnected Device object fails even if it
        // describes the same hardware. For example, matches = true with the same device but the
        // demo active still throws.
        I18n.deviceString(TrKey.CONFIG_TARGET_CHANGED)
    }
