/*
 * Checks the text of the minimum and maximum threshold fields, decides which field to highlight
 * for an error, and builds the localized message for it. Checks run in a fixed order: the minimum
 * is parsed, then the maximum, then the humidity range, then the bound order.
 */
package com.garvimex.reports

import androidx.compose.runtime.Composable
import com.garvimex.TrKey
import com.garvimex.t

/**
 * The unit is trimmed first, so " % " also counts as relative humidity.
 */
fun isRelativeHumidityUnit(unit: String): Boolean = unit.trim() == "%"

/** Проверка полей порогов. Пустой ввод — границы нет. */
fun validateThresholdTexts(minText: String, maxText: String, unit: String): ThresholdTextError? {
    // A blank field means there is no bound. An unparseable minimum returns before the maximum is
    // read, so its error wins.
    val min = if (minText.isBlank()) {
        null
    } else {
        minText.parseThresholdText() ?: return ThresholdTextError.MinNotNumber
    }
    val max = if (maxText.isBlank()) {
        null
    } else {
        maxText.parseThresholdText() ?: return ThresholdTextError.MaxNotNumber
    }

    // Both 0 and 100 are allowed. This check comes before the order check, so min "150" and max
    // "120" with "%" give RhOutOfRange.
    if (isRelativeHumidityUnit(unit) && listOfNotNull(min, max).any { it < 0.0 || it > 100.0 }) {
        return ThresholdTextError.RhOutOfRange
    }

    // Equal bounds are rejected, so "5" and "5,0" give MinNotBelowMax.
    if (min != null && max != null && min >= max) {
        return ThresholdTextError.MinNotBelowMax
    }
    return null
}

fun ThresholdTextError?.flagsMinField(minText: String): Boolean =
    when (this) {
        null, ThresholdTextError.MaxNotNumber -> false
        ThresholdTextError.MinNotNumber -> true
        else -> minText.isNotBlank()
    }

fun ThresholdTextError?.flagsMaxField(maxText: String): Boolean =
    when (this) {
        null, ThresholdTextError.MinNotNumber -> false
        ThresholdTextError.MaxNotNumber -> true
        else -> maxText.isNotBlank()
    }

@Composable
fun thresholdTextErrorMessage(
    error: ThresholdTextError,
    minLabel: String,
    maxLabel: String,
): String = when (error) {
    ThresholdTextError.MinNotNumber -> t(TrKey.HAZARD_INPUT_NOT_NUMBER_FMT, minLabel)
    ThresholdTextError.MaxNotNumber -> t(TrKey.HAZARD_INPUT_NOT_NUMBER_FMT, maxLabel)
    ThresholdTextError.MinNotBelowMax -> t(TrKey.HAZARD_INPUT_LOWER_NOT_BELOW_UPPER)
    ThresholdTextError.RhOutOfRange -> t(TrKey.HAZARD_INPUT_RH_RANGE)
}

internal fun String.parseThresholdText(): Double? =
    trim().replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() }
