/*
 * On an active HID switch, stores the service's current path before running the switch and refresh
 * callbacks.
 */
package com.garvimex.hid.deviceops

import com.garvimex.logging.AppLogger

object ActiveHidSwitchOps {

    fun onActiveHidSwitched(env: ActiveHidSwitchEnvironment) {
        AppLogger.info("HID", "activeHidSwitched")
        env.setActivePath(env.activePathFromService())
        env.onUsbSwitch()
        env.refreshFullInfo()
    }
}
