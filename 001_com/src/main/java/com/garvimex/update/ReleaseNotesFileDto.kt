/*
 * Serializable wrapper whose releases list defaults to empty when absent.
 */
package com.garvimex.update

import kotlinx.serialization.Serializable

@Serializable
internal data class ReleaseNotesFileDto(
    val releases: List<ReleaseNotesJsonEntry> = emptyList(),
)
