/*
 * Maps between the UI's visible channel entries and the device's full channel list for channel
 * selection and filter ordering.
 */
package com.garvimex.reports

import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceType

/**
 * A null or empty selection keeps every visible entry.
 */
fun reportVisibleChannelPairs(
    deviceType: DeviceType,
    selectedChannelIndexes: Set<Int>? = null,
): List<Pair<Int, DeviceChannel>> =
    deviceType.uiChannelEntries().filter { (idx, _) ->
        selectedChannelIndexes.isNullOrEmpty() || idx in selectedChannelIndexes
    }

/** Переставляет фильтры из порядка каналов в UI в порядок каналов устройства. */
fun List<ChannelFilter>.inDeviceChannelOrder(deviceType: DeviceType): List<ChannelFilter> {
    if (isEmpty() || size == deviceType.channelsNumber) return this
    val visible = deviceType.uiChannelEntries()
    if (size != visible.size) return this
    // Hidden channels get a default ChannelFilter; a list whose size matches neither count is
    // returned unchanged.
    val byCh = MutableList(deviceType.channelsNumber) { ChannelFilter() }
    visible.forEachIndexed { visIdx, (chIdx, _) -> byCh[chIdx] = this[visIdx] }
    return byCh
}
