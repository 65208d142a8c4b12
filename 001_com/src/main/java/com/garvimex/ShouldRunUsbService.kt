package com.garvimex

/**
 * Whether USB HID is needed: while the welcome screen waits for a device, and on device screens.
 * Reference screens (our devices, manual, audit, settings) do not start the service.
 */
internal fun shouldRunUsbService(showWelcome: Boolean, screen: Screen): Boolean =
    showWelcome || screen !in setOf(Screen.OurDevices, Screen.Instruction, Screen.Audit, Screen.Settings)
