package com.garvimex.update

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Holds update UI state derived from [UpdateCheckResult]. */
object UpdateUiCoordinator {
  private val _pendingManifest = MutableStateFlow<UpdateManifest?>(null)
  val pendingManifest: StateFlow<UpdateManifest?> = _pendingManifest.asStateFlow()
  /**
   * Starts from the stored status so settings show the last known result before any new check.
   */
  private val _settingsStatus = MutableStateFlow(UpdatePrefs.lastSettingsStatus())
  val settingsStatus: StateFlow<SettingsUpdateStatus> = _settingsStatus.asStateFlow()
  private val _postUpdateResult = MutableStateFlow<PostUpdateResult?>(null)
  val postUpdateResult: StateFlow<PostUpdateResult?> = _postUpdateResult.asStateFlow()

  fun showUpdateDialog(manifest: UpdateManifest) {
    _pendingManifest.value = manifest
  }

  fun dismissUpdateDialog() {
    _pendingManifest.value = null
  }

  /** Takes the post-update result from [AppUpdate], if any. */
  fun loadPostUpdateResult() {
    // When updates are unsupported, nothing is read and the state stays as it was.
    if (!AppUpdate.isSupported()) return
    // Only a non-null result is stored, so an earlier result stays until cleared.
    AppUpdate.consumePostUpdateResult()?.let { _postUpdateResult.value = it }
  }

  fun clearPostUpdateResult() {
    _postUpdateResult.value = null
  }

  /**
   * Start-up check from the app root: post-update result, then the automatic check (see
   * [com.garvimex.checkForUpdatesOnStart]).
   */
  suspend fun checkNow() {
    com.garvimex.checkForUpdatesOnStart()
  }

  fun setSettingsStatus(status: SettingsUpdateStatus) {
    _settingsStatus.value = status
  }

  /**
   * Updates UI state after any check. For [UpdateCheckResult.Available], optionally shows update
   * dialog.
   */
  fun applyCheckResult(result: UpdateCheckResult, showDialogIfAvailable: Boolean) {
    // Recorded for every result, including offline skips and failures.
    UpdatePrefs.recordCheckResult(result)
    when (result) {
      is UpdateCheckResult.Available -> {
        setSettingsStatus(SettingsUpdateStatus.Available(result.manifest.versionSemver))
        // Runs for every available result, even when showDialogIfAvailable is false.
        UpdateFlowController.restoreIfDownloaded(result.manifest)
        // When false, only the settings status changes.
        if (showDialogIfAvailable) showUpdateDialog(result.manifest)
      }
      is UpdateCheckResult.UpToDate -> {
        setSettingsStatus(SettingsUpdateStatus.UpToDate)
      }
      is UpdateCheckResult.Failed -> {
        setSettingsStatus(SettingsUpdateStatus.Error(result.message))
      }
      is UpdateCheckResult.SkippedOffline -> {
        setSettingsStatus(SettingsUpdateStatus.Offline)
      }
    }
  }
}
