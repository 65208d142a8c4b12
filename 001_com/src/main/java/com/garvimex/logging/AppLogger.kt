package com.garvimex.logging

import com.garvimex.StoragePaths
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * The program's log: lines are appended to `<data root>/logs/eclerk-<yyyy-MM-dd>.log` (a file a
 * day) and echoed to stdout. The root is read at each line, so the log follows a root change.
 *
 * Lines below [setMinLevel] are dropped. Before [start] and after [shutdown] only stdout is written.
 */
object AppLogger {
    private val lineTimeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")

    @Volatile
    private var minLevel: LogLevel = LogLevel.INFO

    @Volatile
    private var started = false

    fun setMinLevel(level: LogLevel) {
        minLevel = level
    }

    /** Turns on writing to the file in [StoragePaths.logsDir]. */
    @Synchronized
    fun start() {
        started = true
    }

    /** Turns off writing to the file; later lines go to stdout only. */
    @Synchronized
    fun shutdown() {
        started = false
    }

    fun trace(tag: String, message: String, throwable: Throwable? = null) = log(LogLevel.TRACE, tag, message, throwable)

    /** The message is built only when the level is enabled. */
    fun trace(tag: String, message: () -> String) {
        if (isEnabled(LogLevel.TRACE)) log(LogLevel.TRACE, tag, message(), null)
    }

    fun debug(tag: String, message: String, throwable: Throwable? = null) = log(LogLevel.DEBUG, tag, message, throwable)

    fun info(tag: String, message: String, throwable: Throwable? = null) = log(LogLevel.INFO, tag, message, throwable)

    fun info(tag: String, message: () -> String) {
        if (isEnabled(LogLevel.INFO)) log(LogLevel.INFO, tag, message(), null)
    }

    fun warn(tag: String, message: String, throwable: Throwable? = null) = log(LogLevel.WARN, tag, message, throwable)

    fun warn(tag: String, message: () -> String) {
        if (isEnabled(LogLevel.WARN)) log(LogLevel.WARN, tag, message(), null)
    }

    fun error(tag: String, message: String, throwable: Throwable? = null) = log(LogLevel.ERROR, tag, message, throwable)

    private fun isEnabled(level: LogLevel): Boolean = level >= minLevel

    @Synchronized
    private fun log(level: LogLevel, tag: String, message: String, throwable: Throwable?) {
        if (!isEnabled(level)) return
        val text = buildString {
            append(LocalDateTime.now().format(lineTimeFormat))
            append(' ').append(level.name.padEnd(5))
            append(" [").append(Thread.currentThread().name).append("] ")
            append(tag).append(": ").append(message)
            if (throwable != null) {
                append('\n')
                val sw = StringWriter()
                throwable.printStackTrace(PrintWriter(sw))
                append(sw.toString().trimEnd())
            }
        }
        println(text)
        if (!started) return
        // A failed write, or a logs folder that cannot be created, is dropped: logging must never
        // break the caller.
        runCatching {
            File(StoragePaths.logsDir(), "eclerk-${LocalDate.now()}.log").appendText(text + "\n", Charsets.UTF_8)
        }
    }
}
