/*
 * Models the update flow as a sealed set of states: Idle carries nothing, and every other state
 * carries the UpdateManifest being handled, with Downloading adding byte progress and Failed
 * adding the failing stage and a message.
 */
package com.garvimex.update

sealed class UpdateFlowState {
    data object Idle : UpdateFlowState()

    data class Downloading(
        val manifest: UpdateManifest,
        val downloadedBytes: Long,
        val totalBytes: Long,
        val bytesPerSecond: Long,
    ) : UpdateFlowState() {
        /**
         * Gives 0 when totalBytes is zero or negative, otherwise the ratio clamped to 0..1, so
         * 1500 of 1000 bytes gives 1.0.
         */
        val fraction: Float
            get() = if (totalBytes <= 0L) 0f else (downloadedBytes.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f)
    }

    data class Verifying(
        val manifest: UpdateManifest,
    ) : UpdateFlowState()

    /** APK скачан и проверен. */
    data class Ready(
        val manifest: UpdateManifest,
    ) : UpdateFlowState()

    /** Установка APK. */
    data class Installing(
        val manifest: UpdateManifest,
    ) : UpdateFlowState()

    data class Failed(
        val manifest: UpdateManifest,
        val stage: UpdateFailureStage,
        val message: String,
    ) : UpdateFlowState()
}
