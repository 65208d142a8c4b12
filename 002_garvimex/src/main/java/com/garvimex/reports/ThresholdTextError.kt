package com.garvimex.reports

/** Ошибка ввода порогов канала (см. validateThresholdTexts). */
enum class ThresholdTextError {
    /** Нижняя граница — не число. */
    MinNotNumber,

    /** Верхняя граница — не число. */
    MaxNotNumber,

    /** Нижняя граница не меньше верхней. */
    MinNotBelowMax,

    /** Для относительной влажности граница вне 0…100 %. */
    RhOutOfRange,
}
