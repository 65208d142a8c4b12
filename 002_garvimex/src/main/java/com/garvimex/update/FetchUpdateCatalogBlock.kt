/*
 * Fetches the update catalog by delegating to fetchUpdateCatalogInternal with true.
 */
package com.garvimex.update

internal suspend fun fetchUpdateCatalogBlock(): UpdateCatalogResult {
    return AppUpdate.fetchUpdateCatalogInternal(true)
}
