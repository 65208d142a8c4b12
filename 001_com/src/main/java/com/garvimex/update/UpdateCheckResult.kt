/*
 * Four possible outcomes of an update check, where only Available carries a manifest and only
 * Failed carries a message.
 */
package com.garvimex.update

sealed class UpdateCheckResult {
    data object UpToDate : UpdateCheckResult()
    data class Available(val manifest: UpdateManifest) : UpdateCheckResult()
    data object SkippedOffline : UpdateCheckResult()
    data class Failed(val message: String) : UpdateCheckResult()
}
