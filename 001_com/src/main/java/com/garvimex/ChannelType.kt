package com.garvimex

import com.garvimex.device.DeviceChannel

/** Тип канала для виджетов верхней панели — тот же [DeviceChannel.Type]. */
typealias ChannelType = DeviceChannel.Type
