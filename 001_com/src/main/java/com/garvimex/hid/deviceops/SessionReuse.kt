/*
 * reusableSessionChannelsFrom runs a chain of checks, and any failure returns null so the session
 * is read from the device; channelsMatchSession does the final shape check.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.DeviceType
import com.garvimex.device.adjust.DeviceAdjust
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import kotlin.ranges.coerceAtLeast

/**
 * Decides whether channel data already loaded for a session can be reused,
 * so it doesn't have to be read from the recorder again
 */
internal object SessionReuse {
    fun channelsMatchSession(
        deviceType: DeviceType,
        info: SessionInfo,
        channels: List<DoubleArray>
    ): Boolean {
        // A device type reporting zero channels is treated as having one, and every channel must
        // hold exactly measuresCount values.
        val expectedChannels = deviceType.channelsNumber.coerceAtLeast(1)
        return channels.size == expectedChannels &&
            channels.all { it.size.toLong() == info.measuresCount }
    }

    fun reusableSessionChannelsFrom(
        prior: DeviceData?,
        hostSessionDataDeviceSerial: Int?,
        deviceSerial: Int,
        deviceAdjust: DeviceAdjust,
        info: SessionInfo
    ): List<DoubleArray>? {
        // Missing prior data, a different device type, or held data owned by another serial all
        // force a fresh read.
        if (prior == null || !prior.hasData) return null
        if (prior.deviceType != deviceAdjust.deviceType) return null
        if (hostSessionDataDeviceSerial != deviceSerial) return null
        val channels = prior.data[info] ?: return null
        // Empty sessions are never reused, so they always go through a device read.
        if (info.measuresCount <= 0L || !channelsMatchSession(deviceAdjust.deviceType, info, channels)) {
            return null
        }
        return channels
    }
}
