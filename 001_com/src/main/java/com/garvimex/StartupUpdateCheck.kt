/*
 * At startup, loads any post-update result on the IO dispatcher, then runs a delayed update check
 * if auto-check allows it.
 */
package com.garvimex

import com.garvimex.update.AppUpdate
import com.garvimex.update.UpdatePrefs
import com.garvimex.update.UpdateUiCoordinator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun checkForUpdatesOnStart() {
    if (!AppUpdate.isSupported()) return
    withContext(Dispatchers.IO) {
        UpdateUiCoordinator.loadPostUpdateResult()
    }
    // The post-update result is loaded even when auto-check is off.
    if (!UpdatePrefs.autoCheckEnabled()) return
    // A test manifest URL forces the check even when the startup check isn't due.
    if (!UpdatePrefs.shouldRunStartupCheck() && AppUpdate.testManifestUrl() == null) return
    delay(2_500)
    UpdateUiCoordinator.applyCheckResult(AppUpdate.checkForUpdates(false), true)
}
