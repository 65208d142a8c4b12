/*
 * Refreshes the hazard latch alert, passing the currently selected app language.
 */
package com.garvimex

import androidx.compose.runtime.MutableState

import com.garvimex.common.AppLanguage
import com.garvimex.hid.DeviceManager

internal suspend fun refreshHazardAlert(
    manager: DeviceManager,
    appLanguage: MutableState<AppLanguage>,
) {
    manager.hazard.refreshHazardLatchAlert(appLanguage.value)
}
