package com.garvimex.hid

/**
 * Result of starting online monitoring ([com.garvimex.hid.deviceops.OnlineStartRunner]).
 */
enum class OnlineMonitoringStartResult {
    Success,

    /** The device did not go ON, there is no active HID path, or a mass config write is running. */
    CouldNotEnableOn,

    /** Another HID path already owns monitoring. */
    ConflictingOwner,
}
