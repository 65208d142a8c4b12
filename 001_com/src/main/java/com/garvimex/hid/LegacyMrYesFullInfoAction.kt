package com.garvimex.hid

/** Pulls the full device info through the instrument. */
internal suspend fun DeviceManager.legacyMrYesFullInfo() {
    // The same info pull that session clearing runs after resetting caches.
    instrument.getFullInfoSuspend()
}
