package com.garvimex.update

/**
 * Parses a version `major.minor.release[.hotfix]`; each segment takes its leading digits
 * (`0+b7` → 0). With [hasBuildSuffix] the last segment, a build hash (`6d75a94` in
 * `2.0.1.7.6d75a94`), is dropped. Missing segments are 0; null if major is not a number.
 */
fun parseVersionSegments(version: String, hasBuildSuffix: Boolean = false): ParsedVersion? {
    var parts = version.trim().removePrefix("v").split('.')
    if (hasBuildSuffix && parts.size > 1) parts = parts.dropLast(1)
    fun segment(i: Int): Int? = parts.getOrNull(i)?.takeWhile { it.isDigit() }?.toIntOrNull()
    val major = segment(0) ?: return null
    return ParsedVersion(
        major = major,
        minor = segment(1) ?: 0,
        release = segment(2) ?: 0,
        hotfix = segment(3) ?: 0,
    )
}

/** Compares by major, minor, release, hotfix; sign as in [Comparable.compareTo]. */
fun compareVersions(a: ParsedVersion, b: ParsedVersion): Int =
    compareValuesBy(a, b, { it.major }, { it.minor }, { it.release }, { it.hotfix })

/**
 * Whether the manifest version is newer than the installed build. [localVersionBuild] may carry the build
 * hash as a fifth segment (like AppBuildInfo.versionBuild). An unreadable version is not newer.
 */
fun isRemoteVersionNewer(localVersionBuild: String, remoteVersionSemver: String): Boolean {
    val local = parseVersionSegments(
        localVersionBuild,
        localVersionBuild.trim().split('.').size >= 5,
    ) ?: return false
    val remote = parseVersionSegments(remoteVersionSemver) ?: return false
    return compareVersions(remote, local) > 0
}
