package com.garvimex.hid.deviceops

import com.garvimex.device.data.SessionInfo
import kotlinx.coroutines.flow.StateFlow

/**
 * Read-only session catalog state for screens; writes go through [SessionLoadOps].
 */
class SessionStateFacade(
    private val sessionOps: SessionLoadOps,
) {
    val sessionsCount: StateFlow<Int> get() = sessionOps.sessionsCount
    val sessionInfos: StateFlow<List<SessionInfo>> get() = sessionOps.sessionInfos
    val lastSessionError: StateFlow<String?> get() = sessionOps.lastSessionError
}
