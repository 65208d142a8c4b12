/*
 * Lets composables report their on-screen rectangles to a coachmark controller found through a
 * composition local. ProvideCoachmarkOnboarding supplies the controller, and coachmarkTarget
 * writes each laid-out target's root bounds into the controller's targetBounds map, dropping the
 * entry when the target leaves composition. Without a provider the modifier returns itself
 * unchanged.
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

val LocalCoachmarkController = compositionLocalOf<CoachmarkController<*>?> { null }

fun <T> Modifier.coachmarkTarget(target: T): Modifier = composed {
    // The cast is unchecked, so a provided controller is accepted whatever its target type.
    @Suppress("UNCHECKED_CAST")
    val controller = LocalCoachmarkController.current as? CoachmarkController<T>
        ?: return@composed this

    // Keyed on controller and target, so a changed target removes its old entry.
    DisposableEffect(controller, target) {
        onDispose {
            controller.targetBounds.remove(target)
        }
    }

    // Bounds are only recorded once the target has a visible size.
    onGloballyPositioned { coords ->
        val rect = coords.boundsInRoot()
        if (rect.width > 1f && rect.height > 1f) {
            controller.targetBounds[target] = rect
        } else {
            controller.targetBounds.remove(target)
        }
    }
}

@Composable
fun <T : Any> ProvideCoachmarkOnboarding(
    controller: CoachmarkController<T>,
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(LocalCoachmarkController provides controller) {
        content()
    }
}
