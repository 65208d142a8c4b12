/*
 * Holds one release-notes record decoded from JSON, with headline and notes text in Russian and
 * English.
 */
package com.garvimex.update

import kotlinx.serialization.Serializable

/**
 * Only versionSemver is required; any other field absent from the JSON decodes as an empty string.
 */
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
