/*
 * Hands the auto-collapse flag straight to the navigation state.
 */
package com.garvimex

internal fun applyNavigationAutoCollapse(
    navigationState: NavigationState,
    autoCollapse: Boolean,
) {
    navigationState.applyAutoCollapse(autoCollapse)
}
