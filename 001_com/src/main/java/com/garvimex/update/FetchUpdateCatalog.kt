/*
 * Fetches the update catalog with release notes included by delegating to AppUpdate.
 */
package com.garvimex.update

internal fun fetchUpdateCatalog(): UpdateCatalogResult =
    AppUpdate.fetchUpdateCatalogInternal(includeReleaseNotes = true)
