package com.garvimex.common

/** The platform the app runs on. */
enum class Platform {
    WINDOWS,
    LINUX,
    MACOS,
    ANDROID,
}

/**
 * Detected once from `os.name`. This build is desktop JVM, so ANDROID is never
 * returned here; OSes other than Windows and macOS count as LINUX.
 */
private val detectedPlatform: Platform by lazy {
    val os = System.getProperty("os.name", "").lowercase()
    when {
        os.contains("windows") -> Platform.WINDOWS
        os.startsWith("mac") || os.contains("darwin") -> Platform.MACOS
        else -> Platform.LINUX
    }
}

fun getCurrentPlatform(): Platform = detectedPlatform

// Another JVM name for the getter, which would otherwise clash with getCurrentPlatform().
@get:JvmName("currentPlatformValue")
val currentPlatform: Platform
    get() = detectedPlatform
