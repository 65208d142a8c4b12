/*
 * Runs one update from the dialog. Download progress goes into Compose state; a failure resets to
 * Idle and sets an error; success either exits the app for an in-place install or dismisses the
 * dialog.
 */
package com.garvimex.update

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Скачивает и применяет обновление, обновляя прогресс и фазу диалога.
 * При установке на месте после паузы завершает приложение.
 */
internal suspend fun directUpdate(
    manifest: UpdateManifest,
    downloadedBytes: MutableState<Long>,
    totalBytes: MutableState<Long>,
    progress: MutableState<Float>,
    inPlace: Boolean,
    onDismiss: () -> Unit,
    phase: MutableState<UpdateDialogPhase>,
    installFailedMsg: String,
    errorText: MutableState<String?>,
) {
    AppUpdate.downloadAndApply(manifest) { done, total ->
        downloadedBytes.value = done
        totalBytes.value = total
        // A total of 0 keeps the bar at 0; 50 of 200 bytes gives 0.25.
        progress.value = if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else 0f
    }.onFailure { e ->
        phase.value = UpdateDialogPhase.Idle
        errorText.value = e.message ?: installFailedMsg
        // This non-local return skips both the install and the dismiss branches after a failure.
        return
    }

    if (inPlace) {
        phase.value = UpdateDialogPhase.Installing
        delay(1800)
        exitApplicationForUpdate()
    } else {
        phase.value = UpdateDialogPhase.Idle
        onDismiss()
    }
}
