package com.garvimex.logging

/** App log levels, from the most detailed to the most important. */
enum class LogLevel {
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
}
