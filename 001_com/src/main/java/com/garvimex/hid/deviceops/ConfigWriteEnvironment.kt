/*
 * Bundles the callbacks a config write needs (error reporting, permission and conflict checks, the
 * current device, payload output and post-write verification), so writing code reaches device
 * state only through these functions.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig

class ConfigWriteEnvironment(
    val clearError: () -> Unit,
    val recordError: (String) -> Unit,
    val hasLegacyProcessConflict: () -> Boolean,
    val isConfigWriteAllowed: () -> Boolean,
    val currentDevice: () -> Device?,
    val writeConfigPayload: (ByteArray) -> Unit,
    val verifyAfterWrite: (Device, DeviceConfig) -> Boolean,
    /** Выполняет запись в рамках транзакции устройства; по умолчанию просто вызывает запись. */
    val withDeviceTransaction: (Device, () -> Boolean) -> Boolean = { _, write -> write() },
)
