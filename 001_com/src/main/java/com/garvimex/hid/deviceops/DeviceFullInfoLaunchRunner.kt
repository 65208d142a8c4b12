package com.garvimex.hid.deviceops

import com.garvimex.hid.WinHidPathEnumerator
import com.garvimex.logging.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object DeviceFullInfoLaunchRunner {
    /**
     * Exceptions other than cancellation are logged and swallowed, so the returned Job still
     * completes normally.
     *
     * cancelPrevious runs before the new job is launched, so it still sees the previous job.
     */
    fun launch(scope: CoroutineScope, cancelPrevious: () -> Unit, runSuspend: suspend () -> Unit): Job = scope.also { cancelPrevious() }.launch {
        val startedAt = System.nanoTime()
        AppLogger.info("Device", "getFullInfo job start")
        // On the JVM, coroutine cancellation throws this same CancellationException type, so it is
        // rethrown rather than logged.
        try {
            runSuspend()
        } catch (e: CancellationException) {
            // Cancellation is propagated, not reported as a failure
            throw e
        } catch (e: Exception) {
            AppLogger.warn("Device", "getFullInfo failed", e)
            WinHidPathEnumerator.writeDebug("getFullInfo failed: ${e.message}")
        } finally {
            // For example, 1_500_000_000 ns gives 1500 ms.
            val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000L
            val endMsg = "getFullInfo job finish elapsed=${elapsedMs}ms"
            // Applies to failed and cancelled runs too.
            if (elapsedMs >= 1000L) {
                AppLogger.warn("Device", endMsg)
            } else {
                AppLogger.info("Device", endMsg)
            }
        }
    }
}
