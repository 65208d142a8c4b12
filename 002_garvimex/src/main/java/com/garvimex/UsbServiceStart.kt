package com.garvimex

import com.garvimex.hid.DeviceService

/** Starts [com.garvimex.hid.DeviceService] when the USB service should run for the current screen. */
internal suspend fun ensureUsbServiceIfNeeded(
    showWelcome: Boolean,
    navigationState: NavigationState,
) {
    // This only starts the service; nothing here stops it when the check fails.
    if (shouldRunUsbService(showWelcome, navigationState.currentScreen)) {
        DeviceService.ensureStartedAsync()
    }
}
