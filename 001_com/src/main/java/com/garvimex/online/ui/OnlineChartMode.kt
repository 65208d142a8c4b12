package com.garvimex.online.ui

/** Online monitoring chart mode: one combined chart or a separate chart per channel. */
enum class OnlineChartMode {
    COMBINED,
    SPLIT,
}
