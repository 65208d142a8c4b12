package com.garvimex.hid.deviceops

import com.garvimex.common.Platform
import com.garvimex.hid.UsbCommands

/** Blocking legacy HID reports for setting the device time and resetting the device. */
internal object LegacyHidBlockingOps {

    fun setDeviceTime(env: LegacyHidBlockingEnvironment) {
        // The time-set report is built differently when running on Windows.
        env.perform(DeviceTimeOps.buildTimeSetReport(env.currentPlatform() == Platform.WINDOWS))
    }

    fun resetDevice(env: LegacyHidBlockingEnvironment) {
        env.perform(env.makeReport(UsbCommands.RESET_DEVICE))
    }
}
