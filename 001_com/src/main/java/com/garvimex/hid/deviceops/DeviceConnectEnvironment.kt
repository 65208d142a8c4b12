/*
 * Bundles the host callbacks that connect and switch handling need, so DeviceConnectOps can reset
 * and restart host state through them.
 */
package com.garvimex.hid.deviceops

class DeviceConnectEnvironment(
    val deferUsbConnectForTraining: () -> Boolean,
    val clearOfflineState: () -> Unit,
    val clearSessionHostState: () -> Unit,
    val resetLegacyUserChoice: () -> Unit,
    val clearChartViolationThresholds: () -> Unit,
    val isNormalizeInProgress: () -> Boolean,
    val scheduleForcedDeviceTimeRead: () -> Unit,
    val startOnlineStatusWatch: () -> Unit,
)
