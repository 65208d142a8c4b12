package com.garvimex

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garvimex.update.AppUpdate
import com.garvimex.update.UpdateCatalogResult
import com.garvimex.update.UpdateManifest
import com.garvimex.whatsnew.WhatsNewContent
import com.garvimex.whatsnew.WhatsNewPrefs
import com.garvimex.whatsnew.WhatsNewRelease
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Показывает «Что нового» для текущего релиза, если не открыт первый выбор режима UI и нет ожидающего обновления. */
internal suspend fun CoroutineScope.showWhatsNewOnFirstLaunch(
    showUiModeFirstRun: MutableState<Boolean>,
    pendingUpdate: State<UpdateManifest?>,
    whatsNewRelease: MutableState<WhatsNewRelease?>,
    showWhatsNew: MutableState<Boolean>,
) {
    // These local checks run before the catalog fetch, so no network request is made when the
    // dialog would not be shown.
    if (showUiModeFirstRun.value) return
    if (pendingUpdate.value != null) return
    val release = resolveWhatsNewOrNull() ?: return
    delay(500)
    whatsNewRelease.value = release
    showWhatsNew.value = true
}

/**
 * The "What's new" release for the current version, or null when it was shown or there is nothing to show.
 * Fetches the update catalog (network), so it is not called on the UI thread.
 */
internal suspend fun resolveWhatsNewOrNull(): WhatsNewRelease? {
    if (!WhatsNewPrefs.shouldShowForCurrentRelease()) return null

    val showKey = WhatsNewPrefs.currentWhatsNewKey()
    val catalog = AppUpdate.fetchUpdateCatalog()
    // A catalog result other than Ok yields a null manifest, which is still passed to resolve.
    val manifest = (catalog as? UpdateCatalogResult.Ok)?.manifest
    val release = WhatsNewContent.resolve(showKey, manifest)
    if (release == null) {
        // The key is marked shown even when there is no content to display.
        WhatsNewPrefs.markShown(showKey)
        return null
    }
    return release
}
