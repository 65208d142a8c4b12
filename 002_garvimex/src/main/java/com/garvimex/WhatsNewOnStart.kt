/*
 * Shows What's New at startup unless the UI-mode first-run prompt is up, an update is pending, or
 * the prefs say not to. It resolves notes from the current key and any fetched manifest. After 500
 * ms it sets the release, then the flag.
 */
package com.garvimex

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.garvimex.update.AppUpdate
import com.garvimex.update.UpdateCatalogResult
import com.garvimex.update.UpdateManifest
import com.garvimex.whatsnew.WhatsNewContent
import com.garvimex.whatsnew.WhatsNewPrefs
import com.garvimex.whatsnew.WhatsNewRelease

import kotlinx.coroutines.delay

internal suspend fun showWhatsNewIfNeeded(
    showUiModeFirstRun: MutableState<Boolean>,
    pendingUpdate: State<UpdateManifest?>,
    whatsNewRelease: MutableState<WhatsNewRelease?>,
    showWhatsNew: MutableState<Boolean>,
) {
    if (showUiModeFirstRun.value) return
    if (pendingUpdate.value != null) return
    if (!WhatsNewPrefs.shouldShowForCurrentRelease()) return
    val key = WhatsNewPrefs.currentWhatsNewKey()
    // Any catalog result other than Ok gives a null manifest, and resolve still receives the key.
    val manifest = (AppUpdate.fetchUpdateCatalog() as? UpdateCatalogResult.Ok)?.manifest
    val release = WhatsNewContent.resolve(key, manifest)
    // If nothing resolves, the key is still marked shown and neither dialog state changes.
    if (release == null) {
        WhatsNewPrefs.markShown(key)
        return
    }
    delay(500)
    // The release is set before showWhatsNew flips, so whatever reads the flag finds the release
    // already there.
    whatsNewRelease.value = release
    showWhatsNew.value = true
}
