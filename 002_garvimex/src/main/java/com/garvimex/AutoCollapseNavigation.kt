/*
 * Forwards the auto-collapse flag to the navigation state.
 */
package com.garvimex

internal suspend fun autoCollapseNavigation(
    navigationState: NavigationState,
    autoCollapse: Boolean,
) {
    navigationState.applyAutoCollapse(autoCollapse)
}
