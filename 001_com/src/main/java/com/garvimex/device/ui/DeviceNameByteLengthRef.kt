/*
 * Exposes the companion's encoded-byte-length measure for device names as a function.
 */
package com.garvimex.device.ui

import com.garvimex.device.DeviceConfig

private class DeviceNameByteLengthRef(
    private val receiver: DeviceConfig.Companion
) : (String) -> Int {
    override fun invoke(p1: String): Int = receiver.deviceNameEncodedByteLength(p1)
}
