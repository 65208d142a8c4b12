/*
 * Extension functions on DeviceManager that wrap its live state (device, transport, instrument,
 * data, config helpers) into environment objects for the operation helpers. Most entries are
 * lambdas, so a value such as device or transport is read when the helper calls the lambda, not
 * when the environment is built. A helper therefore sees the current device even if it connects or
 * disconnects after the environment was made. Some environments reach other environments through
 * lambdas, such as eclSaveWhenReadyEnv and deviceTimeReadEnv, so those are built only when asked
 * for. All shared state lives in DeviceManager's fields.
 */
package com.garvimex.hid

import com.garvimex.common.Platform
import com.garvimex.common.currentPlatform
import com.garvimex.device.Device
import com.garvimex.device.hidFileCtrlParamWireBytes
import com.garvimex.hid.deviceops.ActiveHidSwitchEnvironment
import com.garvimex.hid.deviceops.AdjustWriteEnvironment
import com.garvimex.hid.deviceops.DeviceConnectOps
import com.garvimex.hid.deviceops.DeviceHidBridgeEnvironment
import com.garvimex.hid.deviceops.DeviceStatusReadEnvironment
import com.garvimex.hid.deviceops.DeviceTimeLaunchEnvironment
import com.garvimex.hid.deviceops.EclSaveEnvironment
import com.garvimex.hid.deviceops.EclSaveWhenReadyLaunchEnvironment
import com.garvimex.hid.deviceops.LegacyManagerFacadeEnvironment
import com.garvimex.hid.deviceops.OnlineDeviceStatusChangeEnvironment
import com.garvimex.hid.deviceops.OnlineRecordingSyncRunner
import com.garvimex.hid.deviceops.SessionSnapshotOps
import com.garvimex.hid.deviceops.UsbPathStateOps
import com.garvimex.hid.deviceops.UsbTransportEnvironment

// Factories that build the environment objects DeviceManager hands to its operation helpers.
internal fun DeviceManager.activeHidSwitchEnv(): ActiveHidSwitchEnvironment =
    ActiveHidSwitchEnvironment(
        getActiveHidPath = { DeviceService.getActiveHidPath() },
        setActivePath = { usbHostState.setActivePath(it) },
        runOnUsbSwitch = { DeviceConnectOps.onUsbSwitch(deviceConnectEnv()) },
        getFullInfo = { instrument.getFullInfo() },
    )

/**
 * Both platform and transport are supplied on each call, so a platform check or transport swap
 * made later is still seen by the bridge.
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
 * resolveDevice uses the offline device from eclOps only when no online device exists, while
 * isOnlineDevice is true only for a connected device. The file-control payload takes its wire
 * bytes from the device's type and flags. setDataSnapshot writes both the data field and
 * _dataFlow, so direct readers and flow collectors get the same snapshot.
 */
internal fun DeviceManager.eclSaveEnv(): EclSaveEnvironment =
    EclSaveEnvironment(
        resolveDevice = { device ?: eclOps.getOfflineDeviceValue() },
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
 * A save counts as possible when either an online device or an offline device value exists; the
 * actual save runs through ecl.saveEclConfig.
 */
internal fun DeviceManager.eclSaveWhenReadyLaunchEnv(): EclSaveWhenReadyLaunchEnvironment =
    EclSaveWhenReadyLaunchEnvironment(
        isDeviceAvailable = { device != null || eclOps.getOfflineDeviceValue() != null },
        isOnlineDevice = { device != null },
        runSaveBlocking = { ecl.saveEclConfig(it) },
        eclSaveWhenReadyEnv = { eclSaveWhenReadyEnv() },
    )

/**
 * Each chunk goes out under the WRT_ADJUST report id through instrument.perform. The Windows flag
 * is computed when the write runs, so it follows currentPlatform at that time.
 */
internal fun DeviceManager.adjustWriteEnv(): AdjustWriteEnvironment =
    AdjustWriteEnvironment(
        isConfigWriteAllowed = { instrument.isConfigWriteAllowed },
        getDevice = { device },
        writePayloadInChunks = { payload ->
            configOps.writePayloadInChunks(
                reportId = UsbCommands.WRT_ADJUST.value,
                payload = payload,
                isWindows = currentPlatform == Platform.WINDOWS,
            ) { it -> instrument.perform(it) }
        },
        refreshAdjustFromDevice = { instrument.refreshAdjustFromDevice() },
    )

internal fun DeviceManager.usbTransportEnv(): UsbTransportEnvironment =
    UsbTransportEnvironment(
        disconnectTransport = { transport.disconnect() },
        connectTransport = { transport.connect() },
        clearAndroidSyntheticPath = {
            if (currentPlatform == Platform.ANDROID) {
                // Outside Android both path lambdas do nothing, so other platforms keep their real
                // HID paths.
                UsbPathStateOps.clearAndroidSyntheticPath(usbPathStateEnv())
            }
        },
        publishAndroidSyntheticPath = {
            if (currentPlatform == Platform.ANDROID) {
                // The fixed path string is published as the Android USB path through the
                // path-state helpers.
                UsbPathStateOps.publishAndroidSyntheticPath(usbPathStateEnv(), "android-usb://eclerk")
            }
        },
        resetDevice = { instrument.resetDevice() },
        didConnectDevice = { didConnectDevice() },
        getFullInfo = { instrument.getFullInfo() },
    )

/**
 * Time reads use their own environment, built only when deviceTimeReadEnv is invoked.
 */
internal fun DeviceManager.deviceTimeLaunchEnv(): DeviceTimeLaunchEnvironment =
    DeviceTimeLaunchEnvironment(
        getDevice = { device },
        deviceTimeReadEnv = { deviceTimeReadEnv() },
        setDeviceTimeBlocking = { instrument.setDeviceTimeBlocking() },
        getDeviceTime = { force -> instrument.getDeviceTime(force) },
    )

/**
 * The status report is sent and then parsed by Device.Builder; applyStatus does nothing when there
 * is no device or the status is unchanged.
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
                // The device is updated before the host state and the presentation event, so
                // listeners read the new status.
                dev.updateStatus(status)
                // Host state is keyed by the active HID path and is skipped when no path is
                // active.
                DeviceService.getActiveHidPath()?.let { path ->
                    usbHostState.updateStatus(path, status)
                }
                publishDevicePresentationChanged()
            }
        },
    )

/**
 * When recording stops, the sync runner gets a freshly built sync environment.
 */
internal fun DeviceManager.onlineDeviceStatusChangeEnv(): OnlineDeviceStatusChangeEnvironment =
    OnlineDeviceStatusChangeEnvironment(
        ensureOnlineStatusOn = { online.ensureOnlineStatusOn() },
        ensureOnlineStatusOff = { online.ensureOnlineStatusOff() },
        ensureOnlineStatusWait = { online.ensureOnlineStatusWait() },
        syncAfterRecordingStopped = {
            OnlineRecordingSyncRunner.syncAfterRecordingStopped(onlineRecordingSyncEnv())
        },
    )

/**
 * Unlike the other factories, the sub-environments here are built right away, when this function
 * runs.
 */
internal fun DeviceManager.legacyManagerFacadeEnvironment(): LegacyManagerFacadeEnvironment =
    LegacyManagerFacadeEnvironment(
        nonOff = legacyNonOffDialogEnv(),
        sessionNonOffDialog = safeSessionSaveLaunchEnv(),
        normalize = legacyNormalizeEnv(),
        legacyNormalizeLaunch = legacyNormalizeLaunchEnv(),
        legacyDowngradeDialogLaunch = legacyMrYesLaunchEnv(),
        legacyDowngradeDialog = legacyMrYesEnv(),
    )
