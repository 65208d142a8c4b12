/*
 * Clears device sessions through the gateway's instrument and returns its Boolean result.
 */
package com.garvimex.device.ui

import com.garvimex.device.DeviceGateway

private suspend fun clearDeviceSessions(manager: DeviceGateway): Boolean =
    manager.instrument.clearDeviceSessionsBlocking()
