/*
 * Function object that returns a device name's encoded byte length, delegating to DeviceConfig.
 */
package com.garvimex.device.ui

import com.garvimex.device.DeviceConfig

private class DeviceNameByteLength : (String) -> Int {
    override fun invoke(s: String): Int = DeviceConfig.deviceNameEncodedByteLength(s)
}
