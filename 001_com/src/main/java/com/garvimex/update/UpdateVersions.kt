package com.garvimex.update

/**
 * Разбирает версию `major.minor.release[.hotfix]`; у каждого сегмента берутся ведущие цифры
 * (`0+b7` → 0). При [hasBuildSuffix] последний сегмент — хэш сборки (`6d75a94` в
 * `2.0.1.7.6d75a94`) — отбрасывается. Недостающие сегменты — 0; null, если major не число.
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

/** Сравнение по major, minor, release, hotfix; знак как у [Comparable.compareTo]. */
fun compareVersions(a: ParsedVersion, b: ParsedVersion): Int =
    compareValuesBy(a, b, { it.major }, { it.minor }, { it.release }, { it.hotfix })

/**
 * Новее ли версия манифеста, чем установленная сборка. [localVersionBuild] может нести хэш
 * сборки пятым сегментом (как AppBuildInfo.versionBuild). Неразборчивая версия — не новее.
 */
fun isRemoteVersionNewer(localVersionBuild: String, remoteVersionSemver: String): Boolean {
    val local = parseVersionSegments(
        localVersionBuild,
        localVersionBuild.trim().split('.').size >= 5,
    ) ?: return false
    val remote = parseVersionSegments(remoteVersionSemver) ?: return false
    return compareVersions(remote, local) > 0
}
