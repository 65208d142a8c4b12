package com.garvimex.hid.deviceops

import com.garvimex.common.Platform
import com.garvimex.hid.UsbCommands

/**
 * Сборка запросов к прибору.
 *
 * Байт команды всегда первый: DeviceService берёт его как report id и как команду для сверки
 * ответа. Байт-заполнитель 0x00 для Windows ставится сразу после байта команды.
 */
object HidReportOps {

    /** Короткий запрос: только байт команды, `[cmd]`. */
    fun makeReport(cmd: UsbCommands): List<Byte> = listOf(cmd.value)

    /**
     * Адресный запрос: `[cmd, (0x00 при windowsPad), offset u8, count u8]`.
     *
     * Для GET_CONFIG / GET_ADJUST / GET_MFT — чтение `count` байт блока с `offset`; для SET_STATUS —
     * код статуса (вариант `(code, code)`); RESET_DATA шлётся как `count=1, offset=2`.
     */
    fun makeReport(cmd: UsbCommands, count: Int, offset: Int, windowsPad: Boolean = false): List<Byte> {
        val out = ArrayList<Byte>(4)
        out += cmd.value
        if (windowsPad) out += 0x00
        out += offset.toByte()
        out += count.toByte()
        return out
    }

    /** Байт-заполнитель нужен только на Windows. */
    fun windowsPad(platform: Platform): Boolean = platform == Platform.WINDOWS
}
