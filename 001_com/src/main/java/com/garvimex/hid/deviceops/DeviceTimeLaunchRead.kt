package com.garvimex.hid.deviceops

import kotlinx.coroutines.CoroutineScope

/** Чтение времени устройства с обновлением состояния. */
fun deviceTimeLaunchRead(
    env: DeviceTimeLaunchEnvironment,
    force: Boolean,
): suspend CoroutineScope.() -> Unit = {
    DeviceTimeOps.readAndUpdate(env.readEnv(), force)
}
