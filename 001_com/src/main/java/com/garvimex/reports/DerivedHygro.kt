package com.garvimex.reports

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceChannel
import kotlin.math.exp
import kotlin.math.ln

/** Standard atmospheric pressure, hPa: used for the dew point when the device has no pressure channel. */
const val STANDARD_ATMOSPHERE_HPA = 1013.25

// Magnus formula over water (Sonntag 1990, WMO): E(t) = 6.112 · exp(17.62·t / (243.12 + t)), hPa.
private const val MAGNUS_A_HPA = 6.112
private const val MAGNUS_B = 17.62
private const val MAGNUS_C = 243.12

/** Saturation vapour pressure over pure water at t, °C, hPa. */
private fun magnusSaturationHpa(tC: Double): Double = MAGNUS_A_HPA * exp(MAGNUS_B * tC / (MAGNUS_C + tC))

/**
 * Enhancement factor for moist air at pressure p, hPa (WMO-No. 8, annex 4.B):
 * saturation pressure in moist air is slightly higher than over pure water.
 */
private fun moistAirEnhancementFactor(pressureHpa: Double): Double =
    1.0016 + 3.15e-6 * pressureHpa - 0.074 / pressureHpa

/**
 * Finds the first temperature and the first relative humidity channel among the UI channels;
 * pressure (hPa) is optional. null means it cannot be computed.
 */
fun detectDerivedHygroConfig(entries: List<Pair<Int, DeviceChannel>>): DerivedHygroConfig? {
    val t = entries.firstOrNull { it.second.chType == DeviceChannel.Type.TEMPERATURE }?.first ?: return null
    val rh = entries.firstOrNull { it.second.chType == DeviceChannel.Type.WETNESS }?.first ?: return null
    val p = entries.firstOrNull { it.second.chType == DeviceChannel.Type.PRESSURE }?.first
    return DerivedHygroConfig(tempRawIdx = t, rhRawIdx = rh, pressureRawIdx = p)
}

/** The same over the device channel list: the list index is the raw channel index. */
fun detectDerivedHygroConfigFromChannels(channels: List<DeviceChannel>): DerivedHygroConfig? =
    detectDerivedHygroConfig(channels.mapIndexed { idx, ch -> idx to ch })

/**
 * Pressure for the dew point, hPa: measured if the device has a pressure channel, else
 * standard atmospheric. null means the channel exists but this row has no value.
 */
fun dewPointPressureHpaOrNull(cfg: DerivedHygroConfig, valueAt: (Int) -> Double): Double? {
    val idx = cfg.pressureRawIdx ?: return STANDARD_ATMOSPHERE_HPA
    val p = valueAt(idx)
    return p.takeIf { it.isFinite() && it > 0.0 }
}

/**
 * Dew point, °C, by the Magnus formula. Relative humidity rhPct, %, is relative to saturation
 * over pure water; the dew point is the saturation temperature of moist air at pressure
 * pressureHpa, so the vapour partial pressure is divided by the enhancement factor.
 * NaN when rhPct ≤ 0 or inputs are not numbers.
 */
fun calcDewPointC(tC: Double, rhPct: Double, pressureHpa: Double): Double {
    val vapourHpa = rhPct / 100.0 * magnusSaturationHpa(tC)
    val gamma = ln(vapourHpa / (MAGNUS_A_HPA * moistAirEnhancementFactor(pressureHpa)))
    return MAGNUS_C * gamma / (MAGNUS_B - gamma)
}

/**
 * Absolute humidity, g/m³: ρ = 216.7 · e / (273.15 + t), where e is the vapour partial pressure, hPa
 * (216.7 = 100 · Mw / R). NaN when inputs are not numbers.
 */
fun calcAbsoluteHumidityGm3(tC: Double, rhPct: Double): Double {
    val vapourHpa = rhPct / 100.0 * magnusSaturationHpa(tC)
    return 216.7 * vapourHpa / (273.15 + tC)
}

/** How the dew point is computed for this channel set, for hints and the report. */
fun dewPointCalculationDescription(cfg: DerivedHygroConfig, lang: AppLanguage): String =
    I18n.string(
        lang,
        if (cfg.pressureRawIdx != null) TrKey.REPORT_DEW_POINT_DESC_PRESSURE else TrKey.REPORT_DEW_POINT_DESC_STD,
    )
