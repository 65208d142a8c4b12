package com.garvimex.hid.deviceops

import com.garvimex.common.Platform
import com.garvimex.hid.UsbCommands

/**
 * Building requests to the device.
 *
 * The command byte is always first: DeviceService takes it as the report id and as the command to match
 * the answer. The 0x00 filler byte for Windows goes right after the command byte.
 */
object HidReportOps {

    /** Short request: only the command byte, `[cmd]`. */
    fun makeReport(cmd: UsbCommands): List<Byte> = listOf(cmd.value)

    /**
     * Addressed request: `[cmd, (0x00 with windowsPad), offset u8, count u8]`.
     *
     * For GET_CONFIG / GET_ADJUST / GET_MFT: read `count` bytes of the block from `offset`; for SET_STATUS:
     * the status code (the `(code, code)` variant); RESET_DATA is sent as `count=1, offset=2`.
     */
    fun makeReport(cmd: UsbCommands, count: Int, offset: Int, windowsPad: Boolean = false): List<Byte> {
        val out = ArrayList<Byte>(4)
        out += cmd.value
        if (windowsPad) out += 0x00
        out += offset.toByte()
        out += count.toByte()
        return out
    }

    /** The filler byte is needed only on Windows. */
    fun windowsPad(platform: Platform): Boolean = platform == Platform.WINDOWS
}
