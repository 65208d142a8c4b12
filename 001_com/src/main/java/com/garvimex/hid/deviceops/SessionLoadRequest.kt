package com.garvimex.hid.deviceops

/**
 * Что именно загружать: список сессий к парсингу.
 */
data class SessionLoadRequest(
    val withData: Boolean,
    val selectedSessionIndexes: Set<Int>?,
    val forceRefresh: Boolean = false,
)
