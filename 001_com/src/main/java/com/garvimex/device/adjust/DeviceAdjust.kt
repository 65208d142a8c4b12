package com.garvimex.device.adjust

import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceFlags
import com.garvimex.device.DeviceType

/**
 * Converts raw 16-bit measure values into physical values of the [deviceType] channels,
 * taking the device's adjustment block into account (GET_ADJUST / calibr block in .ecl).
 *
 * Adjustment block (little-endian), for types that have it:
 * `size u8, type u8, password u16, coefficients…, crc u16`; `size` is the whole block length,
 * crc is `Checksum.fletcher16UsbLegacy` over the first `size - 2` bytes (see `LegacyAdjustVerify`).
 * Layouts: 2PT [DeviceAdjustPT] (38 bytes), K [DeviceAdjustK] (30), P [DeviceAdjustP] (79).
 */
abstract class DeviceAdjust(val deviceType: DeviceType) {

    /** Physical values by channel for one measure ([measure] is raw u16 by channel). */
    abstract fun decode(measure: IntArray): DoubleArray

    /** One raw value of a single-channel stream (channelsNumber = 0: MA, 2MV). */
    open fun decode(value: Int): Double = decode(intArrayOf(value)).firstOrNull() ?: Double.NaN

    /** Adjustment correction to an already computed value of channel [channel]. */
    open fun calibrate(value: Float, channel: DeviceChannel): Float = value

    /** Adjustment correction to all channel values in [DeviceType.channels] order. */
    open fun calibrate(measures: List<Float>): List<Float> = measures

    companion object {
        /** Adjustment block length for the type (2PT 38, K 30, P 79); 0 means the type has no block. */
        internal fun calibrBlockSize(type: DeviceType): Int = when (type) {
            DeviceType.ECLERK_M_2PT -> 38
            DeviceType.ECLERK_M_K -> 30
            DeviceType.ECLERK_M_P -> 79
            else -> 0
        }

        /**
         * Adjustment by device type and block [bytes] (without the answer header; null or a short
         * block gives no coefficients, [DeviceAdjustNone]).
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
