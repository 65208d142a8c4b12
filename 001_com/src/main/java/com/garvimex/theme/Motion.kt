package com.garvimex.theme

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/** Shared parameters of appear/disappear animations (fade, scale). */
object Motion {
    /** Fast tween (disappear), 120 ms. */
    val TWEEN_FAST: FiniteAnimationSpec<Float> = tween(durationMillis = 120)

    /** Same as [TWEEN_FAST]. */
    val FAST_TWEEN: FiniteAnimationSpec<Float> get() = TWEEN_FAST

    /** Medium tween (appear), 220 ms. */
    val MED_TWEEN: FiniteAnimationSpec<Float> = tween(durationMillis = 220)

    /** Medium-stiffness spring with a slight bounce (appear with scale). */
    val SPRING_MED: FiniteAnimationSpec<Float> =
        spring(dampingRatio = 0.7f, stiffness = Spring.StiffnessMediumLow)
}
