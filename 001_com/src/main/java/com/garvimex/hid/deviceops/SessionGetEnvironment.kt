package com.garvimex.hid.deviceops

import com.garvimex.device.data.DeviceData

/**
 * Dependencies of a session request: cache, catalog, loading flags and the device load itself.
 */
class SessionGetEnvironment(
    val isTrainingDemoActive: () -> Boolean,
    val sessionCache: SessionDataCacheOps,
    val catalogSize: () -> Int,
    val clearError: () -> Unit,
    val clearCatalogCache: () -> Unit,
    val invalidateCatalogOnly: () -> Unit,
    val setSessionsCount: (Int) -> Unit,
    val applyCachedData: (DeviceData?) -> Unit,
    val clearProgress: () -> Unit,
    val setLoading: (Boolean) -> Unit,
    val loadSessionsData: suspend (withData: Boolean, selectedSessionIndexes: Set<Int>?, forceRefresh: Boolean) -> Unit,
    val recordError: (String?) -> Unit,
)
