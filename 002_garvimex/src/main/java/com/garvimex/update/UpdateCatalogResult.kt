package com.garvimex.update

/** Result of one availability check. */
sealed class UpdateCatalogResult {
    /**
     * Ok carries the manifest even when no update is available.
     */
    data class Ok(
        val manifest: UpdateManifest,
        val updateAvailable: Boolean,
    ) : UpdateCatalogResult()

    /** Network unreachable. */
    data object Offline : UpdateCatalogResult()

    data class Failed(val message: String) : UpdateCatalogResult()
}
