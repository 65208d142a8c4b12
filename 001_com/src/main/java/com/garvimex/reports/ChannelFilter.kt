package com.garvimex.reports

/**
 * Channel thresholds in display units, as the user typed them.
 * An empty string means the bound is unset; thresholds apply only when enabled.
 */
data class ChannelFilter(
    val enabled: Boolean = false,
    val maxStr: String = "",
    val minStr: String = "",
) {
    /** Lower bound as a number (comma allowed as decimal mark); null if unset or not a number. */
    val minValue: Double? get() = minStr.parseThresholdText()

    /** Upper bound as a number; null if unset or not a number. */
    val maxValue: Double? get() = maxStr.parseThresholdText()
}
