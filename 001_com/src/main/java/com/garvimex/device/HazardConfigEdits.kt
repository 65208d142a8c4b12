/*
 * Edits the alarm fields of a DeviceConfig and validates the editor form's text before saving. The
 * disable functions write the disabled codes that DeviceHazardCodec checks for (0x8000 is 32768,
 * 0x1B70 is 7024) and zero the matching timeout. The parsers accept a comma as decimal separator.
 */
package com.garvimex.device

import kotlin.math.roundToInt

const val DEFAULT_HAZARD_SECONDS = 20

/**
 * For ECLERK_M_RHT both lower codes are reset, since the codec treats the path as enabled while
 * either one is set.
 */
fun DeviceConfig.disableHazardLower(type: DeviceType) {
    when (type) {
        DeviceType.ECLERK_M_RHT -> {
            hazardLvlLo = 0x8000
            hazardLvlLo2 = 0x8000
        }
        DeviceType.ECLERK_M_2PT, DeviceType.ECLERK_M_P -> hazardLvlLo = 0
        else -> hazardLvlLo = 0x1B70
    }
    hazardTimeLo = 0
}

fun DeviceConfig.disableHazardUpper(type: DeviceType) {
    when (type) {
        DeviceType.ECLERK_M_RHT -> {
            hazardLvlHi = 0x8000
            hazardLvlHi2 = 0x8000
        }
        DeviceType.ECLERK_M_2PT, DeviceType.ECLERK_M_P -> hazardLvlHi = 0
        else -> hazardLvlHi = 0x1B70
    }
    hazardTimeHi = 0
}

fun defaultHazardMainValue(type: DeviceType, lower: Boolean): String = when (type) {
    DeviceType.ECLERK_M_P -> if (lower) "700" else "800"
    else -> if (lower) "-30" else "50"
}

fun defaultHazardRhValue(lower: Boolean): String = if (lower) "0" else "100"

fun parseHazardDouble(text: String): Double = parseHazardDoubleOrNull(text) ?: 0.0

fun parseHazardDoubleOrNull(text: String): Double? =
    text.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() }

/**
 * Rounds to whole seconds and floors at zero: "12.6" gives 13, while "-5" and unparsable text give
 * 0.
 */
fun parseHazardSeconds(text: String): Int =
    parseHazardDoubleOrNull(text)?.roundToInt()?.coerceAtLeast(0) ?: 0

/**
 * Проверка полей формы пороговых тревог: сначала что все поля — числа
 * (время не отрицательное, RH в 0..100), затем относительный порядок.
 * При выключенном пути поле не проверяется. `null` — можно сохранять.
 */
fun validateHazardInputs(inputs: HazardInputs): HazardInputError? {
    // Only fields of enabled paths are collected, upper before lower, and the first unparsable
    // field in that order is the one reported.
    val fields = mutableListOf<Pair<HazardField, String>>()
    if (inputs.upperEnabled) {
        fields += HazardField.UpperMain to inputs.upperMain
        if (inputs.isRht) fields += HazardField.UpperRh to inputs.upperRh
        fields += HazardField.UpperTime to inputs.upperTime
    }
    if (inputs.lowerEnabled) {
        fields += HazardField.LowerMain to inputs.lowerMain
        if (inputs.isRht) fields += HazardField.LowerRh to inputs.lowerRh
        fields += HazardField.LowerTime to inputs.lowerTime
    }
    // The labelled return leaves validateHazardInputs at the first text that is not a finite
    // number.
    val parsed = fields.associate { (field, text) ->
        field to (parseHazardDoubleOrNull(text) ?: return@validateHazardInputs HazardInputError.NotNumber(field))
    }
    listOf(HazardField.UpperTime, HazardField.LowerTime).forEach { field ->
        parsed[field]?.let { if (it < 0.0) return@validateHazardInputs HazardInputError.NotNumber(field) }
    }
    listOf(HazardField.UpperRh, HazardField.LowerRh).forEach { field ->
        parsed[field]?.let { if (it !in 0.0..100.0) return@validateHazardInputs HazardInputError.RhOutOfRange }
    }
    // getValue cannot fail here because both paths are enabled, so all their fields were parsed.
    // Equal bounds, such as 20 and 20, are rejected too.
    if (inputs.lowerEnabled && inputs.upperEnabled) {
        if (parsed.getValue(HazardField.LowerMain) >= parsed.getValue(HazardField.UpperMain)) {
            return HazardInputError.LowerNotBelowUpper
        }
        if (inputs.isRht && parsed.getValue(HazardField.LowerRh) >= parsed.getValue(HazardField.UpperRh)) {
            return HazardInputError.LowerNotBelowUpper
        }
    }
    return null
}
