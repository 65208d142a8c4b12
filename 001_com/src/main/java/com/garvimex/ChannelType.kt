package com.garvimex

import com.garvimex.device.DeviceChannel

/** Channel type for top bar widgets, the same as [DeviceChannel.Type]. */
typealias ChannelType = DeviceChannel.Type
