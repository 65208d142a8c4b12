package com.garvimex.theme

import androidx.compose.foundation.focusable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInputModeManager

/**
 * Режим последнего типа ввода для UI.
 */
enum class UiInputModality {
    /**
     * Adding a value breaks every exhaustive when expression over this enum.
     */
    Mouse,
    Keyboard,
}

val LocalUiInputModality = compositionLocalOf { UiInputModality.Mouse }

/**
 * Null outside UiInputModalityProvider, so dialogs there never change the modality.
 */
private val LocalUiInputModalityController = staticCompositionLocalOf<((UiInputModality) -> Unit)?> { null }

@Composable
fun isKeyboardFocusVisible(focused: Boolean): Boolean =
    focused && LocalUiInputModality.current == UiInputModality.Keyboard

@Composable
fun UiInputModalityProvider(content: @Composable () -> Unit) {
    var modality by remember { mutableStateOf(UiInputModality.Mouse) }
    val inputModeManager = LocalInputModeManager.current
    // Keyed on inputModeManager so the lambda stays the same object across recompositions and does
    // not restart the pointerInput keyed on it.
    // The declared type makes the lambda return Unit; requestInputMode itself returns a Boolean.
    val setModality: (UiInputModality) -> Unit = remember(inputModeManager) {
        { next: UiInputModality ->
            modality = next
            // Compose tracks Touch / Keyboard; Mouse uses pointer + manual focus (see dialogInputModality).
            if (next == UiInputModality.Mouse) {
                inputModeManager.requestInputMode(InputMode.Touch)
            } else {
                inputModeManager.requestInputMode(InputMode.Keyboard)
            }
        }
    }

    CompositionLocalProvider(
        LocalUiInputModality provides modality,
        LocalUiInputModalityController provides setModality,
    ) {
        content()
    }
}

/**
 * Modal dialog focus containment:
 * - Mouse: the dialog container itself is focusable; a pointer press switches to Mouse,
 *   clears focus and returns it to the container.
 * - Keyboard: the first Tab switches to Keyboard and moves focus to the first button.
 */
@Composable
fun Modifier.dialogInputModality(firstButtonFocus: FocusRequester): Modifier {
    val setModality = LocalUiInputModalityController.current
    val modality = LocalUiInputModality.current
    val focusManager = LocalFocusManager.current
    val containerFocus = remember { FocusRequester() }
    // Set by a pointer press so the container can take focus before the Mouse modality recomposes.
    val pressFocus = remember { mutableStateOf(false) }

    LaunchedEffect(modality) {
        pressFocus.value = false
    }

    LaunchedEffect(Unit) {
        // requestFocus throws if the requester is not attached yet. runCatching keeps that from
        // crashing.
        runCatching { containerFocus.requestFocus() }
    }

    return this
        .focusRequester(containerFocus)
        .focusProperties {
            // In Mouse mode the dialog container itself is a focus target.
            canFocus = (modality == UiInputModality.Mouse) || pressFocus.value
        }
        .focusable()
        .pointerInput(setModality, focusManager, containerFocus) {
            awaitPointerEventScope {
                while (true) {
                    // The Initial pass sees a press before any child, so a click on a button
                    // inside the dialog also switches to Mouse. The event is not consumed, so the
                    // child still receives it.
                    val e = awaitPointerEvent(PointerEventPass.Initial)
                    if (e.type == PointerEventType.Press) {
                        setModality?.invoke(UiInputModality.Mouse)
                        pressFocus.value = true
                        // force = true clears focus even if a focused child would refuse to give
                        // it up.
                        focusManager.clearFocus(force = true)
                        runCatching { containerFocus.requestFocus() }
                    }
                }
            }
        }
        .onPreviewKeyEvent { evt ->
            if (evt.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            // Only the first Tab is taken over. Once in Keyboard mode, later Tabs return false and
            // normal focus traversal moves between buttons.
            if (evt.key == Key.Tab && modality != UiInputModality.Keyboard) {
                setModality?.invoke(UiInputModality.Keyboard)
                runCatching { firstButtonFocus.requestFocus() }
                // Consuming this Tab stops it from also moving focus past the first button.
                true
            } else {
                false
            }
        }
}
