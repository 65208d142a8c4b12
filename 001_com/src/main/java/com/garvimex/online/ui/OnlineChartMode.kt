package com.garvimex.online.ui

/** Режим графиков онлайн-мониторинга: один общий график или отдельный график на канал. */
enum class OnlineChartMode {
    COMBINED,
    SPLIT,
}
