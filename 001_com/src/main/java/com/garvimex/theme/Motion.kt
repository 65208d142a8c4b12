package com.garvimex.theme

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/** Единые параметры анимаций появления/исчезновения (fade, scale). */
object Motion {
    /** Быстрый tween (исчезновение), 120 мс. */
    val TWEEN_FAST: FiniteAnimationSpec<Float> = tween(durationMillis = 120)

    /** То же, что [TWEEN_FAST]. */
    val FAST_TWEEN: FiniteAnimationSpec<Float> get() = TWEEN_FAST

    /** Средний tween (появление), 220 мс. */
    val MED_TWEEN: FiniteAnimationSpec<Float> = tween(durationMillis = 220)

    /** Пружина средней жёсткости с лёгким отскоком (появление со scale). */
    val SPRING_MED: FiniteAnimationSpec<Float> =
        spring(dampingRatio = 0.7f, stiffness = Spring.StiffnessMediumLow)
}
