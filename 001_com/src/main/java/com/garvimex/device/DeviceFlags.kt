package com.garvimex.device

/**
 * Байты исполнения прибора из ответа GET_DEVICE_TYPE (они же — в заголовке .ecl после байта типа).
 *
 * @property legacyFileSubtypeByte stype: бит 3 — расширенное исполнение (есть [legacyFileExidShort]);
 *   биты 0..2 — подтип датчика (для RHT/RHTP: 0 — SHT1x, 1 — SHT21/Si7021/HTU21)
 * @property legacyFileExidShort exid, little-endian (exid1 — младший байт): бит 0 — пороги тревоги
 *   в кадре конфигурации (T/RHT/2PT), бит 2 — задержка старта; 0, если исполнение не расширенное
 */
data class DeviceFlags(
    val legacyFileSubtypeByte: Byte,
    val legacyFileExidShort: Short,
) {
    /** Датчик влажности/температуры (RHT, RHTP); выбирает формулы `DeviceAdjustRHT.convertRHT`. */
    enum class SensorType {
        SHT1X,
        SHT21_SI7021_HTU21,
    }

    val sensorType: SensorType
        get() = if ((legacyFileSubtypeByte.toInt() and 0x07) == 1) SensorType.SHT21_SI7021_HTU21 else SensorType.SHT1X
}
