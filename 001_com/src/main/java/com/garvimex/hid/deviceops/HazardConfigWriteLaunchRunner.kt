package com.garvimex.hid.deviceops

import com.garvimex.logging.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object HazardConfigWriteLaunchRunner {
    fun launch(
        scope: CoroutineScope,
        env: HazardConfigWriteLaunchEnvironment,
        clearSessions: Boolean,
        onFinished: ((Boolean) -> Unit)? = null,
    ) {
        // A missing device still reports false, posted through Main like the normal path.
        if (env.requireDevice() == null) {
            onFinished?.let { callback ->
                scope.launch(Dispatchers.Main) { callback(false) }
            }
            return
        }
        scope.launch(Dispatchers.Default) {
            val ok = try {
                env.setLoading(true)
                if (clearSessions) env.writeFullSession() else env.writeLatchOnly()
            } catch (e: Exception) {
                AppLogger.error("Hazard", "writeHazardConfigWithSessionClear failed", e)
                env.setLastError(e.message ?: e.javaClass.simpleName)
                false
            } finally {
                // Turning loading off also resets the progress.
                env.setLoading(false)
            }
            onFinished?.let { callback ->
                withContext(Dispatchers.Main) { callback(ok) }
            }
        }
    }
}
