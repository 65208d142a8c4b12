package com.garvimex.hid

import com.garvimex.hid.deviceops.DeviceInstrumentFacade

/**
 * Function-typed adapter; every call goes unchanged to receiver.makeReport.
 */
private class ClearDeviceSessionsMakeReport(private val receiver: DeviceInstrumentFacade) :
    (UsbCommands, Int, Int) -> List<Byte> {
    override fun invoke(commands: UsbCommands, first: Int, second: Int): List<Byte> =
        receiver.makeReport(commands, first, second)
}
