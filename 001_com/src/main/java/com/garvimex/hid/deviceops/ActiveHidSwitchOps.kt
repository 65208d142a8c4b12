/*
 * Handles a switch of the active HID. It logs the switch, stores the active path reported by the
 * service, then runs the USB-switch and full-info refreshes.
 */
package com.garvimex.hid.deviceops

import com.garvimex.logging.AppLogger

/**
 * Обновления после переключения активного HID.
 */
object ActiveHidSwitchOps {

    fun onActiveHidSwitched(env: ActiveHidSwitchEnvironment) {
        AppLogger.info("HID", "activeHidSwitched")
        env.setActivePath(env.activePathFromService())
        env.onUsbSwitch()
        env.refreshFullInfo()
    }
}
