package com.garvimex.update

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

 suspend fun runDirectUpdate(
    manifest: UpdateManifest,
    downloadedBytes: MutableState<Long>,
    totalBytes: MutableState<Long>,
    progress: MutableState<Float>,
    inPlace: Boolean,
    onDismiss: () -> Unit,
    phase: MutableState<UpdateDialogPhase>,
    updateDeviceBusyMessage: String,
    updateInstallFailedMessage: String,
    errorText: MutableState<String?>,
) {
    val apply = AppUpdate.downloadAndApply(manifest) { done, total ->
        downloadedBytes.value = done
        totalBytes.value = total
        // A zero total yields 0 instead of dividing by zero; 512 of 2048 bytes gives 0.25.
        progress.value = if (total > 0L) (done.toFloat() / total).coerceIn(0f, 1f) else 0f
    }
    apply.onFailure { e ->
        phase.value = UpdateDialogPhase.Idle
        // Any other failure shows its own message, falling back to the install-failed text.
        errorText.value = when (e) {
            is UpdateDeviceBusyException -> updateDeviceBusyMessage
            else -> e.message ?: updateInstallFailedMessage
        }
    }
    apply.onSuccess {
        // Only in-place updates exit the app; otherwise the dialog just closes.
        if (!inPlace) {
            phase.value = UpdateDialogPhase.Idle
            onDismiss()
            return
        }
        // Show the installing phase briefly before the app exits for the update.
        phase.value = UpdateDialogPhase.Installing
        delay(1800)
        exitApplicationForUpdate()
    }
}
