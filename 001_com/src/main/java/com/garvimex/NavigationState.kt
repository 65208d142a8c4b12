package com.garvimex

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Navigation state of the Pro layout: current screen and whether the sidebar is collapsed.
 *
 * Navigating is just assigning [currentScreen] (sidebar items, tours, threshold alert).
 */
@Stable
class NavigationState(initialScreen: Screen = Screen.Device) {

    /** Screen shown to the right of the sidebar. */
    var currentScreen: Screen by mutableStateOf(initialScreen)

    /** Sidebar collapsed to icons (by the user or automatically by window width). */
    var isNavigationCollapsed: Boolean by mutableStateOf(false)

    /** Same as [isNavigationCollapsed]; the sidebar reads it this way. */
    val sidebarCollapsed: Boolean
        get() = isNavigationCollapsed

    fun navigateTo(screen: Screen) {
        currentScreen = screen
    }

    /** The "hamburger" button in the sidebar header. */
    fun toggleSidebarByUser() {
        isNavigationCollapsed = !isNavigationCollapsed
    }

    /**
     * Auto-collapse by window width: a narrow window (≤ 1080 dp) collapses the sidebar, a wide one
     * expands it. Called only when the threshold is crossed, so the user's choice on
     * one side of it is not overwritten.
     */
    fun applyAutoCollapse(autoCollapse: Boolean) {
        if (isNavigationCollapsed != autoCollapse) {
            isNavigationCollapsed = autoCollapse
        }
    }
}
