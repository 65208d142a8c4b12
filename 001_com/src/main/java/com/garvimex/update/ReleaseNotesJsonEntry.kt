/*
 * Describes one release-notes JSON entry for kotlinx.serialization; only versionSemver is
 * required, and any absent field decodes as an empty string.
 */
package com.garvimex.update

import kotlinx.serialization.Serializable

@Serializable
internal data class ReleaseNotesJsonEntry(
    val versionSemver: String,
    val versionBuild: String = "",
    val publishedAt: String = "",
    val headlineRu: String = "",
    val headlineEn: String = "",
    val releaseNotesRu: String = "",
    val releaseNotesEn: String = "",
)
