package com.garvimex.hid

/**
 * [DeviceService] callbacks about HID slots; implemented by [DeviceManager].
 * DeviceService calls them after releasing usbLock.
 */
interface DeviceServiceDelegate {
    /** The set of open paths changed (after each slot open and close). */
    fun usbHidPathsChanged(paths: List<String>)

    /** The session's first slot opened (0 → 1). */
    fun didConnectDevice()

    /** The last slot closed; also on stop()/reset(). */
    fun didDisconnectDevice()

    /** The active path changed while other slots stayed open. */
    fun activeHidSwitched()

    /** true while getFullInfo after connect must wait (a legacy sequence is running). */
    fun shouldDeferGetFullInfoAfterUsbAttach(): Boolean
}
