package com.garvimex.hid.deviceops

import com.garvimex.device.Device

/** Environments and callbacks used by the device instrument facade. */
class DeviceInstrumentFacadeEnvironment(
    val currentDevice: () -> Device?,
    val usbTransportEnv: UsbTransportEnvironment,
    val deviceResetEnv: DeviceResetEnvironment,
    val deviceTimeLaunchEnv: DeviceTimeLaunchEnvironment,
    val clearDeviceSessionsBlocking: suspend (Device) -> Boolean,
    val clearDeviceSessionsEnv: ClearDeviceSessionsEnvironment,
    val deviceStatusReadEnv: DeviceStatusReadEnvironment,
    val deviceFullInfoEnv: DeviceFullInfoEnvironment,
    val getFullInfoSuspend: suspend () -> Unit,
    val sessionGetEnv: SessionGetEnvironment,
    val sessionLoadApplyEnv: SessionLoadApplyEnvironment,
    val deviceMeasureEnv: DeviceMeasureEnvironment,
    val deviceConnectEnv: DeviceConnectEnvironment,
    val deviceDisconnectEnv: DeviceDisconnectEnvironment,
    val usbPathStateEnv: UsbPathStateEnvironment,
    val activeHidSwitchEnv: ActiveHidSwitchEnvironment,
    val usbSwitchEnv: UsbSwitchEnvironment,
    val hostMeasurementCacheEnv: HostMeasurementCacheEnvironment,
    val legacyHidBlockingEnv: LegacyHidBlockingEnvironment,
)
