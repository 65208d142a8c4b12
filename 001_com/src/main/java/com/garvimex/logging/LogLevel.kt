package com.garvimex.logging

/** Уровни журнала приложения, от самого подробного к самому важному. */
enum class LogLevel {
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
}
