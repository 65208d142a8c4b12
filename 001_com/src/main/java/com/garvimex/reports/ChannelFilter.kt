package com.garvimex.reports

/**
 * Пороги канала в единицах отображения, как их ввёл пользователь.
 * Пустая строка — граница не задана; пороги действуют только при enabled.
 */
data class ChannelFilter(
    val enabled: Boolean = false,
    val maxStr: String = "",
    val minStr: String = "",
) {
    /** Нижняя граница числом (запятая допускается как десятичный знак); null — не задана или не число. */
    val minValue: Double? get() = minStr.parseThresholdText()

    /** Верхняя граница числом; null — не задана или не число. */
    val maxValue: Double? get() = maxStr.parseThresholdText()
}
