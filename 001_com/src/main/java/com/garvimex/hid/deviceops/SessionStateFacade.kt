package com.garvimex.hid.deviceops

import com.garvimex.device.data.SessionInfo
import kotlinx.coroutines.flow.StateFlow

/**
 * Только чтение состояния каталога сессий для экранов; запись идёт через [SessionLoadOps].
 */
class SessionStateFacade(
    private val sessionOps: SessionLoadOps,
) {
    val sessionsCount: StateFlow<Int> get() = sessionOps.sessionsCount
    val sessionInfos: StateFlow<List<SessionInfo>> get() = sessionOps.sessionInfos
    val lastSessionError: StateFlow<String?> get() = sessionOps.lastSessionError
}
