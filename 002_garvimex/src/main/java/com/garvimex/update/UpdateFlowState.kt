/*
 * Models a direct update as a sealed set of states. Every state except Idle carries the manifest
 * being applied; Downloading adds byte counts and speed, and Failed records the stage and a
 * message.
 */
package com.garvimex.update

/**
 * Состояние прямого обновления: скачивание, проверка, готовность, установка или сбой с этапом.
 */
sealed class UpdateFlowState {
    data object Idle : UpdateFlowState()

    data class Downloading(
        val manifest: UpdateManifest,
        val downloadedBytes: Long,
        val totalBytes: Long,
        val bytesPerSecond: Long,
    ) : UpdateFlowState() {
        /**
         * This is clamped to 0..1, and a total of zero or less yields 0; for example, 300 of 1200
         * bytes gives 0.25.
         */
        val fraction: Float
            get() = if (totalBytes > 0L) (downloadedBytes.toFloat() / totalBytes).coerceIn(0f, 1f) else 0f
    }

    data class Verifying(val manifest: UpdateManifest) : UpdateFlowState()

    data class Ready(val manifest: UpdateManifest) : UpdateFlowState()

    data class Installing(val manifest: UpdateManifest) : UpdateFlowState()

    data class Failed(
        val manifest: UpdateManifest,
        val stage: UpdateFailureStage,
        val message: String,
    ) : UpdateFlowState()
}
