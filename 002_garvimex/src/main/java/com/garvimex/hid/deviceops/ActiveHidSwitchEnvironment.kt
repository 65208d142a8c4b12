/*
 * Callback bundle letting ActiveHidSwitchOps read, store and propagate the active path.
 */
package com.garvimex.hid.deviceops

class ActiveHidSwitchEnvironment(
    val activePathFromService: () -> String?,
    val setActivePath: (String?) -> Unit,
    val onUsbSwitch: () -> Unit,
    val refreshFullInfo: () -> Unit
)
