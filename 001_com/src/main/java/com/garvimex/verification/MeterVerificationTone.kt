package com.garvimex.verification

/** Color of the verification check result title. */
enum class MeterVerificationTone {
    POSITIVE,
    WARNING,
    NEGATIVE,
    NEUTRAL,
}
