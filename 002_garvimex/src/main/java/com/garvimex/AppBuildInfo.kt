/*
 * Holds fixed build metadata for the desktop app, and resolves the update manifest address for the
 * running operating system by passing the detected platform to a shared helper.
 */
package com.garvimex

import com.garvimex.update.DesktopOs
import com.garvimex.update.canonicalUpdateManifestUrl

/** Build metadata. */
object AppBuildInfo {
    const val PRODUCT_NAME: String = "Eclerk 2.0"

    const val VERSION_BASE: String = "2.0"

    /** Version + build. */
    val versionBuild: String
        get() = "2.0.1.7.6d75a94"

    val buildDate: String
        get() = "18.11.2026"

    /** Desktop update manifest URL. */
    val updateManifestUrl: String
        get() = "https://vendor.example/rls-documents/apps/eclerk-20/update/update.json"

    /**
     * Detects the OS on every call, and takes its result from canonicalUpdateManifestUrl rather
     * than the fixed updateManifestUrl above.
     */
    fun updateManifestUrlForCurrentPlatform(): String =
        canonicalUpdateManifestUrl(DesktopOs.detect())
}
