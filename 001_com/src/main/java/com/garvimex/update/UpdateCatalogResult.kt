/*
 * Represents one update catalog check's outcome: a manifest with an availability flag, an offline
 * state, or a failure message.
 */
package com.garvimex.update

sealed class UpdateCatalogResult {
    data class Ok(
        val manifest: UpdateManifest,
        val updateAvailable: Boolean,
    ) : UpdateCatalogResult()

    data object Offline : UpdateCatalogResult()

    data class Failed(val message: String) : UpdateCatalogResult()
}
