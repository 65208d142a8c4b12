package com.garvimex.common

/**
 * Единицы отображения температуры; данные прибора всегда в °C.
 * Хранится по имени в настройках, поэтому переименование константы сбрасывает выбор.
 */
enum class TemperatureDisplayUnit {
    CELSIUS,
    FAHRENHEIT,
}
