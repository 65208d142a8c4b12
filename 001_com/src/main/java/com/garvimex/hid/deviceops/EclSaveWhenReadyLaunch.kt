/*
 * Starts the save-when-ready flow in a coroutine on the given scope and passes its outcome to the
 * callback.
 */
package com.garvimex.hid.deviceops

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object EclSaveWhenReadyLaunchRunner {
    fun launch(
        scope: CoroutineScope,
        env: EclSaveWhenReadyLaunchEnvironment,
        file: File,
        onResult: (Boolean, String) -> Unit,
    ) {
        scope.launch {
            val result = EclSaveWhenReadyRunner.saveWhenReady(env.whenReadyEnv(), file)
            // onResult runs inside the coroutine, on the scope's dispatcher.
            onResult(result.ok, result.message)
        }
    }
}
