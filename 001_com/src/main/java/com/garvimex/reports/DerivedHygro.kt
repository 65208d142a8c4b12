package com.garvimex.reports

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceChannel
import kotlin.math.exp
import kotlin.math.ln

/** Нормальное атмосферное давление, гПа: берётся для точки росы, если у прибора нет канала давления. */
const val STANDARD_ATMOSPHERE_HPA = 1013.25

// Формула Магнуса над водой (Sonntag 1990, WMO): E(t) = 6.112 · exp(17.62·t / (243.12 + t)), гПа.
private const val MAGNUS_A_HPA = 6.112
private const val MAGNUS_B = 17.62
private const val MAGNUS_C = 243.12

/** Давление насыщенного пара над чистой водой при t, °C, гПа. */
private fun magnusSaturationHpa(tC: Double): Double = MAGNUS_A_HPA * exp(MAGNUS_B * tC / (MAGNUS_C + tC))

/**
 * Коэффициент усиления для влажного воздуха при давлении p, гПа (WMO-No. 8, прил. 4.B):
 * давление насыщения во влажном воздухе чуть выше, чем над чистой водой.
 */
private fun moistAirEnhancementFactor(pressureHpa: Double): Double =
    1.0016 + 3.15e-6 * pressureHpa - 0.074 / pressureHpa

/**
 * Ищет среди каналов UI первый температурный и первый канал относительной влажности; давление
 * (гПа) — необязательно. null — расчёт невозможен.
 */
fun detectDerivedHygroConfig(entries: List<Pair<Int, DeviceChannel>>): DerivedHygroConfig? {
    val t = entries.firstOrNull { it.second.chType == DeviceChannel.Type.TEMPERATURE }?.first ?: return null
    val rh = entries.firstOrNull { it.second.chType == DeviceChannel.Type.WETNESS }?.first ?: return null
    val p = entries.firstOrNull { it.second.chType == DeviceChannel.Type.PRESSURE }?.first
    return DerivedHygroConfig(tempRawIdx = t, rhRawIdx = rh, pressureRawIdx = p)
}

/** То же по списку каналов прибора: индекс в списке и есть сырой индекс канала. */
fun detectDerivedHygroConfigFromChannels(channels: List<DeviceChannel>): DerivedHygroConfig? =
    detectDerivedHygroConfig(channels.mapIndexed { idx, ch -> idx to ch })

/**
 * Давление для точки росы, гПа: измеренное, если у прибора есть канал давления, иначе
 * нормальное атмосферное. null — канал есть, но значения в этой строке нет.
 */
fun dewPointPressureHpaOrNull(cfg: DerivedHygroConfig, valueAt: (Int) -> Double): Double? {
    val idx = cfg.pressureRawIdx ?: return STANDARD_ATMOSPHERE_HPA
    val p = valueAt(idx)
    return p.takeIf { it.isFinite() && it > 0.0 }
}

/**
 * Точка росы, °C, по формуле Магнуса. Относительная влажность rhPct, %, отсчитана от насыщения
 * над чистой водой; точка росы — температура насыщения влажного воздуха при давлении
 * pressureHpa, поэтому парциальное давление пара делится на коэффициент усиления.
 * NaN — при rhPct ≤ 0 или нечисловых входах.
 */
fun calcDewPointC(tC: Double, rhPct: Double, pressureHpa: Double): Double {
    val vapourHpa = rhPct / 100.0 * magnusSaturationHpa(tC)
    val gamma = ln(vapourHpa / (MAGNUS_A_HPA * moistAirEnhancementFactor(pressureHpa)))
    return MAGNUS_C * gamma / (MAGNUS_B - gamma)
}

/**
 * Абсолютная влажность, г/м³: ρ = 216.7 · e / (273.15 + t), где e — парциальное давление пара, гПа
 * (216.7 = 100 · Mв / R). NaN — при нечисловых входах.
 */
fun calcAbsoluteHumidityGm3(tC: Double, rhPct: Double): Double {
    val vapourHpa = rhPct / 100.0 * magnusSaturationHpa(tC)
    return 216.7 * vapourHpa / (273.15 + tC)
}

/** Как считается точка росы для этой конфигурации каналов — для подсказок и отчёта. */
fun dewPointCalculationDescription(cfg: DerivedHygroConfig, lang: AppLanguage): String =
    I18n.string(
        lang,
        if (cfg.pressureRawIdx != null) TrKey.REPORT_DEW_POINT_DESC_PRESSURE else TrKey.REPORT_DEW_POINT_DESC_STD,
    )
