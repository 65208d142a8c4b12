/*
 * Bundles two status queries and one reset action, all supplied as caller lambdas.
 */
package com.garvimex.hid.deviceops

class DeviceDisconnectEnvironment(
    val deferUsbDisconnectForTraining: () -> Boolean,
    val isNormalizeInProgress: () -> Boolean,
    val resetHostState: () -> Unit,
)
