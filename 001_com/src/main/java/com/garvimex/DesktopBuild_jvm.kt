package com.garvimex

/**
 * Строка версии для экрана «О приложении».
 * Учитывает системные свойства eclerk.packageVersion и eclerk.winLegacy.
 */
fun desktopAboutVersionLine(baseVersion: String = AppBuildInfo.versionBuild): String {
    // A blank property falls back to baseVersion.
    val fromJpackage = System.getProperty("eclerk.packageVersion", baseVersion).takeIf { it.isNotBlank() } ?: baseVersion
    val legacy = System.getProperty("eclerk.winLegacy", "false").equals("true", ignoreCase = true)
    // The suffix is added only for "true", in any letter case.
    return if (legacy) "$fromJpackage (Win7/8 x64)" else fromJpackage
}
