package com.garvimex.device

import com.garvimex.device.adjust.DeviceAdjust
import com.garvimex.hid.Checksum

/**
 * Проверка блока юстировки (calibr), перечитанного после записи конфигурации.
 *
 * Блок длиной `n` (2PT — 38, K — 30, P — 79 байт) хранит в последних двух байтах
 * `Checksum.fletcher16UsbLegacy(block, n − 2)`, little-endian. У типов без блока проверять
 * нечего: результат всегда true.
 */
object LegacyAdjustVerify {

    /** [payload] — блок без заголовка `[0, 0, size]`. */
    fun calibrBlockCrcOk(type: DeviceType, payload: ByteArray): Boolean {
        val n = DeviceAdjust.calibrBlockSize(type)
        if (n == 0) return true
        if (payload.size < n) return false
        return storedCrc(payload, n) == Checksum.fletcher16UsbLegacy(payload, n - 2)
    }

    /** Текст ошибки проверки для журнала и сообщения пользователю. */
    fun describeCrcFailure(type: DeviceType, payload: ByteArray): String {
        val n = DeviceAdjust.calibrBlockSize(type)
        if (payload.size < n) {
            return "Блок юстировки ${type.title}: получено ${payload.size} байт из $n"
        }
        val stored = storedCrc(payload, n)
        val calc = Checksum.fletcher16UsbLegacy(payload, n - 2)
        return "Блок юстировки ${type.title}: CRC 0x%04X не совпадает с расчётной 0x%04X".format(stored, calc)
    }

    private fun storedCrc(payload: ByteArray, n: Int): Int =
        (payload[n - 2].toInt() and 0xFF) or ((payload[n - 1].toInt() and 0xFF) shl 8)
}
