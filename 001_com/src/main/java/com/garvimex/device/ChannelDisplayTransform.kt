package com.garvimex.device

/**
 * Преобразование значения канала из внутренней величины для вычислений в единицу отображения,
 * выбранную в настройках. Ось температуры — только °C/°F.
 */
enum class ChannelDisplayTransform(private val scale: Double, private val offset: Double = 0.0) {
    IDENTITY(1.0),
    /** Из °C для отображения в °F: ·9/5+32. Вычисления — в °C. */
    FAHRENHEIT(9.0 / 5.0, 32.0),
    /** Из гПа для отображения в кПа. Вычисления — в гПа. */
    KPA(HPA_TO_KPA),
    /** Из гПа для отображения в мм рт. ст. Вычисления — в гПа. */
    MMHG(HPA_TO_MMHG),
    /** Из кгс/см² для отображения в МПа. Вычисления — в кгс/см². */
    MPA(0.0980665),
    /** Из кгс/см² для отображения в бар. Вычисления — в кгс/см². */
    BAR(0.980665),
    /** Из кгс/см² для отображения в psi. Вычисления — в кгс/см². */
    PSI(14.2233);

    fun toDisplay(raw: Double): Double = raw * scale + offset

    /**
     * Inverse of toDisplay: FAHRENHEIT.toRaw(212.0) = (212 − 32) / 1.8 = 100.0. Every scale is
     * nonzero, so this never divides by zero.
     */
    fun toRaw(display: Double): Double = (display - offset) / scale
}
