package com.garvimex.logging

import com.garvimex.StoragePaths
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Журнал приложения: строки дописываются в `<корень данных>/logs/eclerk-<yyyy-MM-dd>.log`
 * (файл на день) и дублируются в stdout.
 *
 * Строки ниже [setMinLevel] отбрасываются. До [start] и после [shutdown] пишется только stdout.
 */
object AppLogger {
    private val lineTimeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")

    @Volatile
    private var minLevel: LogLevel = LogLevel.INFO

    private var started = false
    private var logsDir: File? = null

    fun setMinLevel(level: LogLevel) {
        minLevel = level
    }

    /** Включает запись в файл; каталог логов берётся из [StoragePaths.logsDir]. */
    @Synchronized
    fun start() {
        if (started) return
        // A failure to create the logs folder leaves only stdout.
        logsDir = runCatching { StoragePaths.logsDir() }.getOrNull()
        started = true
    }

    /** Выключает запись в файл; следующие строки идут только в stdout. */
    @Synchronized
    fun shutdown() {
        started = false
        logsDir = null
    }

    fun trace(tag: String, message: String, throwable: Throwable? = null) = log(LogLevel.TRACE, tag, message, throwable)

    /** Сообщение строится, только если уровень включён. */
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
        val dir = logsDir ?: return
        // A failed write is dropped: logging must never break the caller.
        runCatching {
            if (!dir.exists()) dir.mkdirs()
            File(dir, "eclerk-${LocalDate.now()}.log").appendText(text + "\n", Charsets.UTF_8)
        }
    }
}
