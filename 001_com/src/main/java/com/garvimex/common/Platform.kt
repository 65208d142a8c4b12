package com.garvimex.common

/** Платформа, на которой запущено приложение. */
enum class Platform {
    WINDOWS,
    LINUX,
    MACOS,
    ANDROID,
}

/**
 * Определяется один раз по `os.name`. Эта сборка — desktop JVM, поэтому ANDROID здесь не
 * возвращается; ОС, кроме Windows и macOS, считаются LINUX.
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
