package com.garvimex.hid.deviceops

import com.garvimex.device.data.DeviceData
import java.util.concurrent.ConcurrentHashMap

/**
 * Cache of loaded session data by selection key: a repeated request for the same selection
 * without a forced refresh is served from memory.
 */
class SessionDataCacheOps {
    private val cache = ConcurrentHashMap<String, DeviceData>()

    /**
     * A null or empty selection means every session, so both share one key.
     */
    fun selectionKey(selectedSessionIndexes: Set<Int>?): String =
        if (selectedSessionIndexes.isNullOrEmpty()) ALL_SESSIONS_KEY
        else selectedSessionIndexes.sorted().joinToString(",")

    fun get(key: String): DeviceData? = cache[key]

    fun put(key: String, data: DeviceData) {
        cache[key] = data
    }

    fun clear() {
        cache.clear()
    }

    private companion object {
        const val ALL_SESSIONS_KEY = "all"
    }
}
