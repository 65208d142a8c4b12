/*
 * Wraps a DeviceInstrumentFacade as a three-argument function that forwards command, count and
 * offset to makeReport unchanged.
 */
package com.garvimex.hid

import com.garvimex.hid.deviceops.DeviceInstrumentFacade

private class LegacyMrYesMakeReport(val receiver: DeviceInstrumentFacade) :
    (UsbCommands, Int, Int) -> List<Byte> {
    override fun invoke(command: UsbCommands, count: Int, offset: Int): List<Byte> =
        receiver.makeReport(command, count, offset)
}
