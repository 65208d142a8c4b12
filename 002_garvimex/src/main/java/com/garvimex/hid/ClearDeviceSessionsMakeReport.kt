/*
 * Adapts a DeviceInstrumentFacade into a function of command, count and offset that passes all
 * three unchanged to makeReport.
 */
package com.garvimex.hid

import com.garvimex.hid.deviceops.DeviceInstrumentFacade

private class ClearDeviceSessionsMakeReport(private val receiver: DeviceInstrumentFacade) :
    (UsbCommands, Int, Int) -> List<Byte> {
    override fun invoke(command: UsbCommands, count: Int, offset: Int): List<Byte> =
        receiver.makeReport(command, count, offset)
}
