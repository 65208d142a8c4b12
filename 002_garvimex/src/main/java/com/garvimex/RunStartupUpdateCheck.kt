/*
 * On supported builds, loads the post-update result on the IO dispatcher first. If auto-check is
 * on, it then waits 2.5 s and applies the result of checkForUpdates(false).
 */
package com.garvimex

import com.garvimex.update.AppUpdate
import com.garvimex.update.UpdatePrefs
import com.garvimex.update.UpdateUiCoordinator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Loads the post-update result, then runs the optional startup update check. */
internal suspend fun runStartupUpdateCheck() {
    if (!AppUpdate.isSupported()) return
    withContext(Dispatchers.IO) {
        UpdateUiCoordinator.loadPostUpdateResult()
    }
    if (!UpdatePrefs.autoCheckEnabled()) return
    // A test manifest URL lets the check run when the startup schedule says no, but the auto-check
    // toggle above still applies.
    if (!UpdatePrefs.shouldRunStartupCheck() && AppUpdate.testManifestUrl() == null) return
    delay(2500)
    UpdateUiCoordinator.applyCheckResult(AppUpdate.checkForUpdates(false), true)
}
