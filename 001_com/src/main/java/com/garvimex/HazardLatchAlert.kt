/*
 * Passes the current app language value to the manager's hazard object so it refreshes its latch
 * alert.
 */
package com.garvimex

import androidx.compose.runtime.MutableState
import com.garvimex.common.AppLanguage
import com.garvimex.hid.DeviceManager

internal fun refreshHazardLatchAlert(
    manager: DeviceManager,
    appLanguage: MutableState<AppLanguage>,
) {
    manager.hazard.refreshHazardLatchAlert(appLanguage.value)
}
