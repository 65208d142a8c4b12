/*
 * Holds the session catalog, its size and the last error message as StateFlows, exposing only
 * read-only views to collectors. Mutation happens through the methods here or the internal
 * setters. setCatalog writes list, count and error together, so the count always equals the list
 * size afterwards. The internal setters write one flow each, so the count can drift from the list.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.data.SessionInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Инкапсулирует StateFlow-поля, относящиеся к каталогу сессий.
 */
class SessionLoadOps {

    private val _sessionsCount = MutableStateFlow(0)
    val sessionsCount: StateFlow<Int> = _sessionsCount

    private val _sessionInfos = MutableStateFlow<List<SessionInfo>>(emptyList())
    val sessionInfos: StateFlow<List<SessionInfo>> = _sessionInfos

    private val _lastSessionError = MutableStateFlow<String?>(null)
    val lastSessionError: StateFlow<String?> = _lastSessionError

    /**
     * Setting this leaves sessionsCount unchanged until updateCountFromCatalog recomputes it from
     * the list size.
     */
    internal var sessionInfosValue: List<SessionInfo>
        get() = _sessionInfos.value
        set(value) { _sessionInfos.value = value }

    internal var sessionsCountValue: Int
        get() = _sessionsCount.value
        set(value) { _sessionsCount.value = value }

    /**
     * Применить свежий каталог сессий: обновить флоу и счётчик, сбросить ошибку.
     */
    fun setCatalog(sessions: List<SessionInfo>) {
        _sessionInfos.value = sessions
        _sessionsCount.value = sessions.size
        _lastSessionError.value = null
    }

    fun updateCountFromCatalog() {
        _sessionsCount.value = _sessionInfos.value.size
    }

    /**
     * Resets list and count only; lastSessionError keeps its value, unlike in setCatalog.
     */
    fun clearCatalog() {
        _sessionInfos.value = emptyList()
        _sessionsCount.value = 0
    }

    fun recordError(message: String?) {
        _lastSessionError.value = message
    }

    fun clearError() {
        _lastSessionError.value = null
    }
}
