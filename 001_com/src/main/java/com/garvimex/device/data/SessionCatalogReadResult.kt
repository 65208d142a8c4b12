package com.garvimex.device.data

import com.garvimex.I18n
import com.garvimex.TrKey

/**
 * Session list read from the device, with the session count it declared
 * and whether the list was cut short (at most 20 sessions).
 */
data class SessionCatalogReadResult(
    val sessions: List<SessionInfo>,
    val declaredCount: Int = sessions.size,
    val truncated: Boolean = false,
) {
    fun userNoticeOrNull(): String? {
        // Reaching 20 sessions shows the limit warning even when truncated is false.
        val atLimit = sessions.size >= 20
        if (atLimit || (truncated && declaredCount > sessions.size)) {
            return I18n.deviceString(
                TrKey.DATA_SESSIONS_LIMIT_WARN_FMT,
                20,
            )
        }
        // Reached only when truncated but not at the limit and declaredCount ≤ sessions.size.
        if (truncated) {
            return I18n.deviceString(
                TrKey.DATA_SESSIONS_CATALOG_TRUNCATED_FMT,
                sessions.size,
                declaredCount,
                20,
            )
        }
        return null
    }
}
