/*
 * Lets composables report their on-screen bounds to a coachmark controller supplied through a
 * composition local. ProvideCoachmarkOnboarding installs the controller, and coachmarkTarget
 * writes each target's bounds in root coordinates into the controller's targetBounds map on every
 * layout pass.
 */
package com.garvimex.ui.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned

/** Контроллер подсказок, из которого модификатор [coachmarkTarget] берёт карту границ целей. */
val LocalCoachmarkController = compositionLocalOf<CoachmarkController<*>?> { null }

fun <T : Any> Modifier.coachmarkTarget(target: T): Modifier = composed {
    @Suppress("UNCHECKED_CAST")
    val controller = LocalCoachmarkController.current as? CoachmarkController<Any> ?: return@composed this
    // The effect is keyed on controller and target, so a change to either, or leaving composition,
    // removes the old map entry.
    DisposableEffect(controller, target) {
        onDispose { controller.targetBounds.remove(target) }
    }
    this.onGloballyPositioned { c ->
        val b = c.boundsInRoot()
        // Bounds of 1 px or less on either side, such as a collapsed 0×40 item, count as absent
        // and are removed.
        if (b.width > 1f && b.height > 1f) {
            controller.targetBounds[target] = b
        } else {
            controller.targetBounds.remove(target)
        }
    }
}

/** Оборачивает [content], чтобы модификаторы [coachmarkTarget] работали в пределах этого вызова. */
@Composable
fun <T : Any> ProvideCoachmarkOnboarding(
    controller: CoachmarkController<T>,
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(LocalCoachmarkController provides controller) {
        content()
    }
}
