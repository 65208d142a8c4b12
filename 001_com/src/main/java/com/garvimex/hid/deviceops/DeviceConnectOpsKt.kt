/*
 * Launches a coroutine that waits delayMs (450 ms by default) and then calls readDeviceTime,
 * returning to the caller at once.
 */
@file:JvmName("DeviceConnectOpsKt")

package com.garvimex.hid.deviceops

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun CoroutineScope.schedulePostConnectDeviceTimeRead(
    delayMs: Long = 450L,
    readDeviceTime: () -> Unit,
) {
    launch {
        delay(delayMs)
        readDeviceTime()
    }
}
