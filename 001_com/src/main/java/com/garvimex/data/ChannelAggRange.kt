package com.garvimex.data

import com.garvimex.device.DeviceChannel

/**
 * Диапазон по одному каналу для агрегированной статистики.
 *
 * @property minMaxText Текст диапазона значений канала.
 */
data class ChannelAggRange(
    val chName: String,
    val minMaxText: String,
    val channelType: DeviceChannel.Type
)
