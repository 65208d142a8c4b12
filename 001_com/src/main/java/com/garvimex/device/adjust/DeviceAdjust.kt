package com.garvimex.device.adjust

import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceFlags
import com.garvimex.device.DeviceType

/**
 * Перевод сырых 16-битных значений замера в физические величины каналов [deviceType]
 * с учётом блока юстировки прибора (GET_ADJUST / блок calibr в .ecl).
 *
 * Блок юстировки (little-endian), у типов, где он есть:
 * `size u8, type u8, password u16, коэффициенты…, crc u16`; `size` — длина всего блока,
 * crc — `Checksum.fletcher16UsbLegacy` по первым `size - 2` байтам (см. `LegacyAdjustVerify`).
 * Раскладки: 2PT — [DeviceAdjustPT] (38 байт), K — [DeviceAdjustK] (30), P — [DeviceAdjustP] (79).
 */
abstract class DeviceAdjust(val deviceType: DeviceType) {

    /** Физические значения по каналам для одного замера ([measure] — сырые u16 по каналам). */
    abstract fun decode(measure: IntArray): DoubleArray

    /** Одно сырое значение однокнального потока (channelsNumber = 0: MA, 2MV). */
    open fun decode(value: Int): Double = decode(intArrayOf(value)).firstOrNull() ?: Double.NaN

    /** Поправка юстировки к уже посчитанному значению канала [channel]. */
    open fun calibrate(value: Float, channel: DeviceChannel): Float = value

    /** Поправка юстировки к значениям всех каналов по порядку [DeviceType.channels]. */
    open fun calibrate(measures: List<Float>): List<Float> = measures

    companion object {
        /** Длина блока юстировки типа (2PT — 38, K — 30, P — 79); 0 — у типа нет блока. */
        internal fun calibrBlockSize(type: DeviceType): Int = when (type) {
            DeviceType.ECLERK_M_2PT -> 38
            DeviceType.ECLERK_M_K -> 30
            DeviceType.ECLERK_M_P -> 79
            else -> 0
        }

        /**
         * Юстировка по типу прибора и блоку [bytes] (без заголовка ответа; null или короткий
         * блок — без коэффициентов, [DeviceAdjustNone]).
         */
        internal fun forDevice(type: DeviceType, bytes: ByteArray?, flags: DeviceFlags): DeviceAdjust {
            val block = bytes ?: ByteArray(0)
            return when (type) {
                DeviceType.ECLERK_M_2PT ->
                    if (block.size >= calibrBlockSize(type)) DeviceAdjustPT(type, block) else DeviceAdjustNone(type, block)
                DeviceType.ECLERK_M_K ->
                    if (block.size >= calibrBlockSize(type)) DeviceAdjustK(type, block) else DeviceAdjustNone(type, block)
                DeviceType.ECLERK_M_P ->
                    if (block.size >= calibrBlockSize(type)) DeviceAdjustP(type, block) else DeviceAdjustNone(type, block)
                DeviceType.ECLERK_M_RHT, DeviceType.ECLERK_M_WS ->
                    DeviceAdjustRHT(type, block, flags.sensorType)
                else -> DeviceAdjustNone(type, block)
            }
        }
    }
}
