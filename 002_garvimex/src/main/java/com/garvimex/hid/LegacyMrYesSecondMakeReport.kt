package com.garvimex.hid

import com.garvimex.hid.deviceops.DeviceInstrumentFacade

/**
 * Same pass-through as LegacyMrYesMakeReport: arguments reach receiver.makeReport untouched.
 */
private class LegacyMrYesSecondMakeReport(val receiver: DeviceInstrumentFacade) :
    (UsbCommands, Int, Int) -> List<Byte> {
    override fun invoke(commands: UsbCommands, first: Int, second: Int): List<Byte> =
        receiver.makeReport(commands, first, second)
}
