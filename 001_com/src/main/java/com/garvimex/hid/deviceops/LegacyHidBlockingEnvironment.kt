package com.garvimex.hid.deviceops

import com.garvimex.common.Platform
import com.garvimex.hid.UsbCommands

/** Dependencies of blocking legacy HID reports. */
class LegacyHidBlockingEnvironment(
    val currentPlatform: () -> Platform,
    val perform: (List<Byte>) -> ByteArray,
    val makeReport: (UsbCommands) -> List<Byte>,
)
