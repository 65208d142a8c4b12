/*
 * Turns a DeviceInstrumentFacade into a function value whose invoke hands command, count and
 * offset straight to makeReport.
 */
package com.garvimex.hid

import com.garvimex.hid.deviceops.DeviceInstrumentFacade

private class LegacyMrYesSecondMakeReport(val receiver: DeviceInstrumentFacade) :
    (UsbCommands, Int, Int) -> List<Byte> {
    override fun invoke(command: UsbCommands, count: Int, offset: Int): List<Byte> =
        receiver.makeReport(command, count, offset)
}
