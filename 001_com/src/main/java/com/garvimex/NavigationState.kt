package com.garvimex

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Состояние навигации Pro-раскладки: текущий экран и свёрнутость сайдбара.
 *
 * Переход — просто присваивание [currentScreen] (пункты сайдбара, туры, алерт порогов).
 */
@Stable
class NavigationState(initialScreen: Screen = Screen.Device) {

    /** Экран, показанный справа от сайдбара. */
    var currentScreen: Screen by mutableStateOf(initialScreen)

    /** Сайдбар свёрнут до иконок (пользователем или автоматически по ширине окна). */
    var isNavigationCollapsed: Boolean by mutableStateOf(false)

    /** То же, что [isNavigationCollapsed]; так его читает сайдбар. */
    val sidebarCollapsed: Boolean
        get() = isNavigationCollapsed

    fun navigateTo(screen: Screen) {
        currentScreen = screen
    }

    /** Кнопка-«гамбургер» в шапке сайдбара. */
    fun toggleSidebarByUser() {
        isNavigationCollapsed = !isNavigationCollapsed
    }

    /**
     * Автосворачивание по ширине окна: узкое окно (≤ 1080 dp) сворачивает сайдбар, широкое —
     * разворачивает. Вызывается только при пересечении порога, поэтому выбор пользователя внутри
     * одной стороны порога не перетирается.
     */
    fun applyAutoCollapse(autoCollapse: Boolean) {
        if (isNavigationCollapsed != autoCollapse) {
            isNavigationCollapsed = autoCollapse
        }
    }
}
