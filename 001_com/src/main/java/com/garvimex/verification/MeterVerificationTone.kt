package com.garvimex.verification

/** Цвет заголовка результата проверки поверки. */
enum class MeterVerificationTone {
    POSITIVE,
    WARNING,
    NEGATIVE,
    NEUTRAL,
}
