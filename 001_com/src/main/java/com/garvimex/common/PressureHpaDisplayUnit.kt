package com.garvimex.common

/**
 * Единицы отображения атмосферного давления (каналы в гПа).
 * Хранится по имени в настройках, поэтому переименование константы сбрасывает выбор.
 */
enum class PressureHpaDisplayUnit {
    HPA,
    KPA,
    MMHG,
}
