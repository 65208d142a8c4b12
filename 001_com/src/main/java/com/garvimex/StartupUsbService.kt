package com.garvimex

import com.garvimex.hid.DeviceService
import kotlinx.coroutines.delay

internal suspend fun startupUsbService(
    showWelcome: Boolean,
    navigationState: NavigationState,
) {
    // On legacy Windows desktops, wait briefly before starting the USB service.
    val winLegacyDesktop = System.getProperty("eclerk.winLegacy", "false").toBoolean()
    if (winLegacyDesktop) {
        delay(1500)
    }
    // The service starts only when shouldRunUsbService allows it for the welcome flag and current
    // screen.
    if (shouldRunUsbService(showWelcome, navigationState.currentScreen)) {
        DeviceService.ensureStartedAsync()
    }
}
