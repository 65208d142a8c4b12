package com.garvimex.common

/**
 * Единицы отображения давления для каналов в кгс/см².
 * Хранится по имени в настройках, поэтому переименование константы сбрасывает выбор.
 */
enum class PressureKgfDisplayUnit {
    KGF_PER_CM2,
    MPA,
    BAR,
    PSI,
}
