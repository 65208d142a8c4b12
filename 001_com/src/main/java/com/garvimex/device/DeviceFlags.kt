package com.garvimex.device

/**
 * Device variant bytes from the GET_DEVICE_TYPE answer (also in the .ecl header after the type byte).
 *
 * @property legacyFileSubtypeByte stype: bit 3 is the extended variant (has [legacyFileExidShort]);
 *   bits 0..2 are the sensor subtype (for RHT/RHTP: 0 SHT1x, 1 SHT21/Si7021/HTU21)
 * @property legacyFileExidShort exid, little-endian (exid1 is the low byte): bit 0 means alarm thresholds
 *   in the config frame (T/RHT/2PT), bit 2 a start delay; 0 if the variant is not extended
 */
data class DeviceFlags(
    val legacyFileSubtypeByte: Byte,
    val legacyFileExidShort: Short,
) {
    /** Humidity/temperature sensor (RHT, RHTP); picks the `DeviceAdjustRHT.convertRHT` formulas. */
    enum class SensorType {
        SHT1X,
        SHT21_SI7021_HTU21,
    }

    val sensorType: SensorType
        get() = if ((legacyFileSubtypeByte.toInt() and 0x07) == 1) SensorType.SHT21_SI7021_HTU21 else SensorType.SHT1X
}
