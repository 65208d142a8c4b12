/*
 * Sets JVM system properties at startup. It first copies every entry from the embedded
 * `META-INF/eclerk-build.properties` resource. Then, if the `eclerk.winLegacy` flag is true or the
 * OS reports Windows version 6.1–6.3, it applies software-rendering, locale and JNA defaults. Each
 * write is skipped when the property is already non-empty, so command-line values win, and the
 * resource wins over the hardcoded defaults. `isWinLegacyRuntime` only reflects this decision
 * after `applyWinLegacyBuildProperties` has run.
 */
package com.garvimex

import java.util.Properties

/**
 * Старт JVM: системные свойства по флагу `eclerk.winLegacy`
 * или по версии OS Windows 6.1–6.3 (Win7 / Win8 / Win8.1).
 */
fun applyWinLegacyBuildProperties() {
    loadEmbeddedBuildProperties()
    val winLegacyFlag = System.getProperty("eclerk.winLegacy", "false").equals("true", ignoreCase = true)
    // The resource is loaded first, so it can turn on the legacy path by setting the flag.
    if (!winLegacyFlag && !isWindows7Or8Family()) return
    // When only OS detection triggered the legacy path, the flag is recorded here so
    // `isWinLegacyRuntime` later returns true.
    if (System.getProperty("eclerk.winLegacy").isNullOrEmpty()) {
        System.setProperty("eclerk.winLegacy", "true")
    }
    setIfAbsent("java.locale.providers", "COMPAT,SPI")
    setIfAbsent("jna.nosys", "true")
    setIfAbsent("jna.nounpack", "false")
    setIfAbsent("skiko.renderApi", "SOFTWARE")
    setIfAbsent("skiko.vsync.enabled", "false")
    setIfAbsent("sun.java2d.d3d", "false")
    setIfAbsent("sun.java2d.noddraw", "true")
    setIfAbsent("sun.java2d.opengl", "false")
    setIfAbsent("sun.java2d.dpiaware", "true")
}

fun isWindows7Or8Family(): Boolean {
    val os = System.getProperty("os.name", "").lowercase()
    if (!os.contains("windows")) return false
    val version = System.getProperty("os.version", "").trim()
    // For example, "6.1" gives [6, 1] and returns true, "10.0" returns false, and "6" gives a
    // single number and returns false.
    val nums = version.split('.').take(2).mapNotNull { it.toIntOrNull() }
    if (nums.size < 2) return false
    val major = nums[0]
    val minor = nums[1]
    return major == 6 && minor in 1..3
}

fun isWinLegacyRuntime(): Boolean =
    System.getProperty("eclerk.winLegacy", "false").equals("true", ignoreCase = true)

private fun loadEmbeddedBuildProperties() {
    val loader = Thread.currentThread().contextClassLoader
    loader.getResourceAsStream("META-INF/eclerk-build.properties")?.use { input ->
        val props = Properties()
        props.load(input)
        props.forEach { key, value ->
            if (key != null && value != null) {
                setIfAbsent(key.toString(), value.toString())
            }
        }
    }
}

private fun setIfAbsent(key: String, value: String) {
    // An empty value counts as absent, so it gets overwritten.
    if (System.getProperty(key).isNullOrEmpty()) {
        System.setProperty(key, value)
    }
}
