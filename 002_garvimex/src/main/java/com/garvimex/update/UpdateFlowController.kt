package com.garvimex.update

/**
 * Один и тот же релиз (версия + sha256); значения сравниваются без пробелов по краям,
 * sha сравнивается без учёта регистра.
 */
fun UpdateManifest.sameRelease(other: UpdateManifest): Boolean =
    versionSemver.trim() == other.versionSemver.trim() &&
        sha256.trim().equals(other.sha256.trim(), ignoreCase = true)
