package com.garvimex.update

import kotlinx.coroutines.delay

/**
 * Direct update from the dialog: downloads and applies the package, reporting progress and phase
 * through callbacks. An in-place install ends the program after a pause.
 */
internal suspend fun directUpdateDownload(
    manifest: UpdateManifest,
    canInstall: Boolean,
    onDismiss: () -> Unit,
    deviceBusyNotice: String,
    installFailNotice: String,
    updatePhase: (UpdateDialogPhase) -> Unit,
    updateProgress: (Float) -> Unit,
    updateDownloaded: (Long) -> Unit,
    updateTotal: (Long) -> Unit,
    updateError: (String?) -> Unit,
) {
    val apply = AppUpdate.downloadAndApply(manifest) { done, total ->
        updateDownloaded(done)
        updateTotal(total)
        // A zero total yields 0 instead of dividing by zero; 512 of 2048 bytes gives 0.25.
        updateProgress(if (total > 0L) (done.toFloat() / total).coerceIn(0f, 1f) else 0f)
    }
    apply.onFailure { e ->
        updatePhase(UpdateDialogPhase.Idle)
        // Any other failure shows its own message, falling back to the install-failed text.
        updateError(
            when (e) {
                is UpdateDeviceBusyException -> deviceBusyNotice
                else -> e.message ?: installFailNotice
            },
        )
    }
    apply.onSuccess {
        // Only in-place updates exit the app; otherwise the dialog just closes.
        if (!canInstall) {
            updatePhase(UpdateDialogPhase.Idle)
            onDismiss()
            return
        }
        // Show the installing phase briefly before the app exits for the update.
        updatePhase(UpdateDialogPhase.Installing)
        delay(1800)
        exitApplicationForUpdate()
    }
}
