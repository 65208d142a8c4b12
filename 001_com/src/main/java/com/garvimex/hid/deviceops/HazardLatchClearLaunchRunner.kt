package com.garvimex.hid.deviceops

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object HazardLatchClearLaunchRunner {
    fun launch(
        scope: CoroutineScope,
        env: HazardLatchClearLaunchEnvironment,
        onDone: ((Boolean) -> Unit)? = null,
    ) {
        // A missing device still reports false, posted through Main like the normal path.
        if (env.getDevice() == null) {
            onDone?.let { callback ->
                scope.launch(Dispatchers.Main) { callback(false) }
            }
            return
        }
        // The HID write runs off Main; only the callback switches back.
        scope.launch(Dispatchers.Default) {
            val ok = HazardLatchOps.clearOnDevice(env.hazardClearEnv())
            onDone?.let { callback ->
                withContext(Dispatchers.Main) { callback(ok) }
            }
        }
    }
}
