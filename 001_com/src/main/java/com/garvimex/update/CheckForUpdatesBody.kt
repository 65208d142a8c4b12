/*
 * Turns the update-catalog fetch into a check outcome: automatic checks report fetch failures as
 * offline, while manual checks surface the error message.
 */
package com.garvimex.update

internal fun checkForUpdatesBody(manual: Boolean): UpdateCheckResult =
    when (val result = AppUpdate.fetchUpdateCatalogInternal(manual)) {
        UpdateCatalogResult.Offline -> UpdateCheckResult.SkippedOffline
        is UpdateCatalogResult.Failed ->
            if (manual) UpdateCheckResult.Failed(result.message) else UpdateCheckResult.SkippedOffline
        is UpdateCatalogResult.Ok ->
            if (!result.updateAvailable) UpdateCheckResult.UpToDate
            else if (!manual && UpdatePrefs.isDismissed(result.manifest)) UpdateCheckResult.UpToDate
            else UpdateCheckResult.Available(result.manifest)
    }
