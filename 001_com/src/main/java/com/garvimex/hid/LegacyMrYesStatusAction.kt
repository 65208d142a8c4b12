package com.garvimex.hid

import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus

/**
 * Reads the device status with a single `GET_STATUS` report.
 */
internal suspend fun DeviceManager.legacyMrYesStatus(): DeviceStatus =
    Device.Builder.parseDeviceStatus(instrument.perform(instrument.makeReport(UsbCommands.GET_STATUS)))
