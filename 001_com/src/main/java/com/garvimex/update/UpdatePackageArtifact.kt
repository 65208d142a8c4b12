package com.garvimex.update

import kotlinx.serialization.Serializable

/** Package for one architecture in update-linux.json (`packages[]`). */
@Serializable
data class UpdatePackageArtifact(
    val arch: String = "",
    val downloadUrl: String = "",
    val sha256: String = "",
    val sizeBytes: Long = 0,
)
