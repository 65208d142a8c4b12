/*
 * Decides whether the loaded device data holds every catalog session, with matching channel data
 * for each one.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo

object FullSessionCacheOps {
    fun isFullSessionDataCached(
        deviceConnected: Boolean,
        data: DeviceData?,
        catalog: List<SessionInfo>,
    ): Boolean {
        // With no device there is nothing to load, so the cache counts as complete.
        if (!deviceConnected) return true
        val d = data ?: return false
        // An empty catalog with no sessions counts as complete even when hasData is false.
        if (catalog.isEmpty() && d.sessions.isEmpty()) return true
        if (!d.hasData) return false
        if (catalog.isEmpty()) return false
        if (d.sessions.size != catalog.size) return false
        if (d.sessions.toSet() != catalog.toSet()) return false
        return catalog.all { session ->
            val ch = d.data[session] ?: return@all false
            SessionReuse.channelsMatchSession(d.deviceType, session, ch)
        }
    }
}
