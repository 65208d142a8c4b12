/*
 * Launches a last-measure refresh for the current device on Dispatchers.Default, and launches
 * nothing when there is no current device. The overload with onFinished calls it at once when no
 * device exists; otherwise it passes it into the refresh block.
 */
package com.garvimex.hid.deviceops

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object OnlineLastMeasureRefreshOps {
    fun launchRefresh(
        scope: CoroutineScope,
        env: OnlineLastMeasureRefreshEnvironment
    ) {
        val device = env.currentDevice() ?: return
        scope.launch(Dispatchers.Default) {
            lastMeasureRefreshBlock(env, device).invoke(this)
        }
    }

    fun launchRefresh(
        scope: CoroutineScope,
        env: OnlineLastMeasureRefreshEnvironment,
        onFinished: () -> Unit
    ) {
        val device = env.currentDevice()
        if (device == null) {
            onFinished()
            return
        }
        scope.launch(Dispatchers.Default) {
            lastMeasureRefreshBlock(env, device, onFinished).invoke(this)
        }
    }
}
