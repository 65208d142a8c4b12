/*
 * Exposes a DeviceInstrumentFacade as a (command, count, offset) function, forwarding each call
 * directly to its makeReport.
 */
package com.garvimex.hid

import com.garvimex.hid.deviceops.DeviceInstrumentFacade

private class LegacyNormalizeMakeReport(val receiver: DeviceInstrumentFacade) :
    (UsbCommands, Int, Int) -> List<Byte> {
    override fun invoke(command: UsbCommands, count: Int, offset: Int): List<Byte> =
        receiver.makeReport(command, count, offset)
}
