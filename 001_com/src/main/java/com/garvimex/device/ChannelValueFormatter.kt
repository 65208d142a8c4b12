/*
 * Converts a channel's stored value into the units chosen in settings, then formats it and labels
 * the unit. The channel type is found by index in deviceType.channels, and with DisplayUnitsPrefs
 * it selects a ChannelDisplayTransform and a unit label. Settings are read on every call, so a
 * changed preference affects the next call. isChannelNA runs before any conversion. Non-finite
 * values, and readings above the threshold on ECLERK_M_2PT temperature channels, become NaN or
 * "n/a". Unit labels come in two forms: a localized one for the UI and an ASCII one for export.
 */
package com.garvimex.device

import com.garvimex.common.AppLanguage
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.common.PressureHpaDisplayUnit
import com.garvimex.common.PressureKgfDisplayUnit
import com.garvimex.common.TemperatureDisplayUnit
import com.garvimex.common.UiLanguagePrefs

/** гПа → кПа. */
const val HPA_TO_KPA = 0.1

/**
 * Factor from hPa to mmHg, used by ChannelDisplayTransform.MMHG.
 */
const val HPA_TO_MMHG = 0.75006168270417

/** мм рт. ст. → гПа. */
const val MMHG_TO_HPA = 1.3332236842105263

private const val KGF_TO_MPA = 0.0980665
private const val KGF_TO_BAR = 0.980665
private const val KGF_TO_PSI = 14.2233

/** Порог температуры (°C), выше которого значение канала считается обрывом цепи. */
const val TEMPERATURE_OPEN_CIRCUIT_NA_THRESHOLD_2PT_C = 200.0

/** Преобразование для отображения канала по типу канала и единицам из настроек. */
fun displayChannelTransform(deviceType: DeviceType, channelIndex: Int): ChannelDisplayTransform =
    when (deviceType.channels.getOrNull(channelIndex)?.chType) {
        // Temperature is stored in °C, so Celsius needs no conversion and only Fahrenheit changes
        // the value.
        DeviceChannel.Type.TEMPERATURE ->
            if (DisplayUnitsPrefs.temperatureUnit() == TemperatureDisplayUnit.FAHRENHEIT) {
                ChannelDisplayTransform.FAHRENHEIT
            } else {
                ChannelDisplayTransform.IDENTITY
            }
        DeviceChannel.Type.PRESSURE -> when (DisplayUnitsPrefs.pressureHpaUnit()) {
            PressureHpaDisplayUnit.HPA -> ChannelDisplayTransform.IDENTITY
            PressureHpaDisplayUnit.KPA -> ChannelDisplayTransform.KPA
            PressureHpaDisplayUnit.MMHG -> ChannelDisplayTransform.MMHG
        }
        DeviceChannel.Type.PRESSURE_KGF -> when (DisplayUnitsPrefs.pressureKgfUnit()) {
            PressureKgfDisplayUnit.KGF_PER_CM2 -> ChannelDisplayTransform.IDENTITY
            PressureKgfDisplayUnit.MPA -> ChannelDisplayTransform.MPA
            PressureKgfDisplayUnit.BAR -> ChannelDisplayTransform.BAR
            PressureKgfDisplayUnit.PSI -> ChannelDisplayTransform.PSI
        }
        else -> ChannelDisplayTransform.IDENTITY
    }

/** Порог обрыва цепи температурного канала (°C) для типа устройства или null, если порога нет. */
fun temperatureOpenCircuitNaThresholdC(deviceType: DeviceType): Double? =
    when (deviceType) {
        // Only this device type has an open-circuit threshold; for every other type the function
        // returns null.
        DeviceType.ECLERK_M_2PT -> TEMPERATURE_OPEN_CIRCUIT_NA_THRESHOLD_2PT_C
        else -> null
    }

/** Форматирует значение с 1–2 знаками после запятой (по умолчанию — из настроек). */
fun formatByDisplayPrecision(value: Double, decimals: Int = DisplayUnitsPrefs.valueDecimals()): String {
    // Decimals are clamped, so 0 becomes 1 and 5 becomes 2. For example, 21.456 with 5 decimals
    // gives "21.46". String.format without a locale uses the default locale, so the decimal
    // separator can be a comma.
    val d = decimals.coerceIn(1, 2)
    return String.format("%.${d}f", value)
}

/**
 * Unit label for the UI. An out-of-range index gives an empty string. The mmHg and kgf/cm² labels
 * are in English only for AppLanguage.EN and in Russian for any other language.
 */
fun displayChannelUnit(
    deviceType: DeviceType,
    channelIndex: Int,
    language: AppLanguage = UiLanguagePrefs.language(),
): String {
    val ch = deviceType.channels.getOrNull(channelIndex) ?: return ""
    return when (ch.chType) {
        DeviceChannel.Type.TEMPERATURE -> when (DisplayUnitsPrefs.temperatureUnit()) {
            TemperatureDisplayUnit.CELSIUS -> "°C"
            TemperatureDisplayUnit.FAHRENHEIT -> "°F"
        }
        DeviceChannel.Type.PRESSURE -> when (DisplayUnitsPrefs.pressureHpaUnit()) {
            PressureHpaDisplayUnit.HPA -> "hPa"
            PressureHpaDisplayUnit.KPA -> "kPa"
            PressureHpaDisplayUnit.MMHG -> if (language == AppLanguage.EN) "mmHg" else "мм рт. ст."
        }
        DeviceChannel.Type.PRESSURE_KGF -> when (DisplayUnitsPrefs.pressureKgfUnit()) {
            PressureKgfDisplayUnit.KGF_PER_CM2 -> if (language == AppLanguage.EN) "kgf/cm²" else "кгс/см²"
            PressureKgfDisplayUnit.MPA -> "MPa"
            PressureKgfDisplayUnit.BAR -> "bar"
            PressureKgfDisplayUnit.PSI -> "psi"
        }
        DeviceChannel.Type.WETNESS -> "%"
        DeviceChannel.Type.NONE -> ""
    }
}

/**
 * Export variant with the same choices, but ASCII only, with no degree sign or superscript, and
 * the same for every language.
 */
fun displayChannelUnitExportAscii(deviceType: DeviceType, channelIndex: Int): String {
    val ch = deviceType.channels.getOrNull(channelIndex) ?: return ""
    return when (ch.chType) {
        DeviceChannel.Type.TEMPERATURE -> when (DisplayUnitsPrefs.temperatureUnit()) {
            TemperatureDisplayUnit.CELSIUS -> "deg C"
            TemperatureDisplayUnit.FAHRENHEIT -> "deg F"
        }
        DeviceChannel.Type.PRESSURE -> when (DisplayUnitsPrefs.pressureHpaUnit()) {
            PressureHpaDisplayUnit.HPA -> "hPa"
            PressureHpaDisplayUnit.KPA -> "kPa"
            PressureHpaDisplayUnit.MMHG -> "mmHg"
        }
        DeviceChannel.Type.PRESSURE_KGF -> when (DisplayUnitsPrefs.pressureKgfUnit()) {
            PressureKgfDisplayUnit.KGF_PER_CM2 -> "kgf/cm2"
            PressureKgfDisplayUnit.MPA -> "MPa"
            PressureKgfDisplayUnit.BAR -> "bar"
            PressureKgfDisplayUnit.PSI -> "psi"
        }
        DeviceChannel.Type.WETNESS -> "%"
        DeviceChannel.Type.NONE -> ""
    }
}

/** Значение канала для вывода в текущих единицах отображения; для отсутствующего значения — NaN. */
fun displayChannelValue(value: Double, deviceType: DeviceType, channelIdx: Int): Double {
    // The NA check runs on the raw value, so the threshold is compared in °C before any conversion
    // to Fahrenheit.
    if (isChannelNA(value, deviceType, channelIdx)) return Double.NaN
    return displayChannelTransform(deviceType, channelIdx).toDisplay(value)
}

/**
 * Inverse of the display transform, with no NA check. For example, 68 °F gives (68 − 32) / 1.8 =
 * 20 °C.
 */
fun rawChannelValueFromDisplay(value: Double, deviceType: DeviceType, channelIdx: Int): Double =
    displayChannelTransform(deviceType, channelIdx).toRaw(value)

/** Форматированная строка значения канала без единицы; для отсутствующего значения — "n/a". */
fun formatChannelValue(value: Double, deviceType: DeviceType, channelIdx: Int): String {
    // Formats the converted value. For example, 25.0 °C shown in Fahrenheit with 2 decimals gives
    // "77.00".
    if (isChannelNA(value, deviceType, channelIdx)) return "n/a"
    return formatByDisplayPrecision(displayChannelValue(value, deviceType, channelIdx))
}

/**
 * Признак отсутствующего значения канала: нечисловое значение или температура
 * выше порога обрыва цепи для типа устройства.
 */
fun isChannelNA(value: Double, deviceType: DeviceType, channelIndex: Int = 0): Boolean {
    // NaN and both infinities count as missing for every device and channel.
    if (!value.isFinite()) return true
    // Without a threshold for the device type, any finite value counts as present.
    val thresholdC = temperatureOpenCircuitNaThresholdC(deviceType) ?: return false
    val ch = deviceType.channels.getOrNull(channelIndex) ?: return false
    if (ch.chType != DeviceChannel.Type.TEMPERATURE) return false
    // The comparison is strict, so exactly 200.0 °C on a 2PT device is still shown as a value.
    return value > thresholdC
}
