package com.garvimex.reports

/** Channel threshold input error (see validateThresholdTexts). */
enum class ThresholdTextError {
    /** The lower bound is not a number. */
    MinNotNumber,

    /** The upper bound is not a number. */
    MaxNotNumber,

    /** The lower bound is not less than the upper. */
    MinNotBelowMax,

    /** For relative humidity a bound is outside 0…100 %. */
    RhOutOfRange,
}
