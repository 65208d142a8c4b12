/*
 * Defines update manifest addresses and builds an ordered list of candidate URLs for a check. The
 * platform's canonical URL always comes first. The build's own URL follows when non-blank and
 * different. For Windows only, legacy URLs not already listed are appended.
 * shouldTryNextManifestUrlAfterFailure decides from an error message whether a failure justifies
 * trying the next candidate.
 */
package com.garvimex.update

/** Канонический адрес манифеста 2.0 (Windows). */
const val CANONICAL_UPDATE_MANIFEST_URL =
    "https://vendor.example/documents/apps/eclerk-20/update/update.json"

/** Канонические манифесты по платформам. */
const val CANONICAL_UPDATE_MANIFEST_URL_WINDOWS =
    "https://vendor.example/documents/apps/eclerk-20/update/update.json"

const val CANONICAL_UPDATE_MANIFEST_URL_MACOS =
    "https://vendor.example/documents/apps/eclerk-20/update/update-macos.json"

const val CANONICAL_UPDATE_MANIFEST_URL_LINUX =
    "https://vendor.example/documents/apps/eclerk-20/update/update-linux.json"

const val CANONICAL_UPDATE_MANIFEST_URL_WINLEGACY =
    "https://vendor.example/documents/apps/eclerk-20/update/update-winlegacy.json"

/** Публикация update.json и установщиков на сервере обновлений. */
const val UPDATE_PUBLISH_BASE_URL =
    "https://vendor.example/documents/apps/eclerk-20/update"

const val WINLEGACY_PORTABLE_ZIP_NAME = "EClerk-2.0-winlegacy-x64-portable.zip"
const val WINLEGACY_SETUP_NAME = "EClerk-2.0-winlegacy-Setup.exe"

private val LEGACY_MANIFEST_URLS = listOf(
    "https://vendor.example/eclerk/2.0/update.json",
)

fun canonicalUpdateManifestUrl(os: DesktopOs): String =
    when (os) {
        DesktopOs.Windows -> CANONICAL_UPDATE_MANIFEST_URL_WINDOWS
        DesktopOs.MacOs -> CANONICAL_UPDATE_MANIFEST_URL_MACOS
        DesktopOs.Linux -> CANONICAL_UPDATE_MANIFEST_URL_LINUX
        // Other falls back to a constant holding the same address as the Windows one.
        DesktopOs.Other -> CANONICAL_UPDATE_MANIFEST_URL
    }

/**
 * Always uses Windows rules, so the legacy URLs are included.
 */
fun manifestUrlsToTry(builtInUrl: String): List<String> =
    manifestUrlsForPlatform(DesktopOs.Windows, builtInUrl)

fun manifestUrlsForPlatform(os: DesktopOs, builtInUrl: String): List<String> {
    val canonical = canonicalUpdateManifestUrl(os)
    val builtIn = builtInUrl.trim()
    val urls = mutableListOf<String>()
    urls.add(canonical)
    // The built-in URL is trimmed before comparison. One equal to the canonical URL is not added
    // twice.
    if (builtIn.isNotEmpty() && builtIn != canonical) {
        urls.add(builtIn)
    }
    if (os == DesktopOs.Windows) {
        for (legacy in LEGACY_MANIFEST_URLS) {
            if (legacy !in urls) {
                urls.add(legacy)
            }
        }
    }
    return urls
}

/**
 * Legacy URLs are never added here. With the default empty argument the list holds only the
 * winlegacy manifest.
 */
fun manifestUrlsForWinLegacy(builtInUrl: String = ""): List<String> {
    val builtIn = builtInUrl.trim()
    val urls = mutableListOf(CANONICAL_UPDATE_MANIFEST_URL_WINLEGACY)
    if (builtIn.isNotEmpty() && builtIn != CANONICAL_UPDATE_MANIFEST_URL_WINLEGACY) {
        urls.add(builtIn)
    }
    return urls
}

/**
 * Checks for lowercase substrings, so null or any 403 or 5xx message returns false.
 */
fun shouldTryNextManifestUrlAfterFailure(message: String?): Boolean {
    val normalized = message.orEmpty().lowercase()
    return normalized.contains("http 410") ||
        normalized.contains("http 404") ||
        normalized.contains("устарел")
}
