/*
 * Decides how a session request is served. A training demo ends it at once. A forced refresh first
 * clears either the whole cache or only the catalog. A catalog-only request with a filled catalog
 * just republishes its size, and cached data matching the selection is applied directly; otherwise
 * the environment runs a full load. After the demo check, the finally block always clears the
 * loading flag, and load failures become a user-facing error string.
 */
package com.garvimex.hid.deviceops

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.logging.AppLogger
import java.nio.BufferOverflowException
import java.nio.BufferUnderflowException
import java.util.concurrent.CancellationException

/** Serves the session request from cache when possible, otherwise delegates to [SessionGetEnvironment.loadSessionsData]. */
internal object SessionGetRunner {
    suspend fun run(
        env: SessionGetEnvironment,
        withData: Boolean,
        selectedSessionIndexes: Set<Int>?,
        forceRefresh: Boolean,
    ) {
        if (env.isTrainingDemoActive()) return
        try {
            env.clearError()
            if (forceRefresh) {
                if (withData) env.clearCatalogCache() else env.invalidateCatalogOnly()
            }
            if (SessionLoadRunner.shouldSkipCatalogOnlyLoad(withData, forceRefresh, env.catalogSize())) {
                env.setSessionsCount(env.catalogSize())
                return
            }

            val cachedData = SessionLoadRunner.cachedDataForSelection(
                env.sessionCache,
                withData,
                forceRefresh,
                selectedSessionIndexes,
            )
            if (cachedData != null) {
                env.applyCachedData(cachedData)
                // Prefers the catalog size, and when the catalog is empty (size 0) the count falls
                // back to the number of cached sessions.
                env.setSessionsCount(env.catalogSize().takeIf { it > 0 } ?: cachedData.sessions.size)
                env.clearProgress()
                return
            }

            env.setLoading(true)
            env.loadSessionsData(withData, selectedSessionIndexes, forceRefresh)
        } catch (e: CancellationException) {
            env.clearProgress()
            // This catch has to come before the general one, because CancellationException is also
            // an Exception; rethrowing lets coroutine cancellation propagate instead of being
            // recorded as a load error.
            throw e
        } catch (e: Exception) {
            AppLogger.error("SessionLoad", "loadSessionsDataImpl failed", e)
            env.recordError(friendlySessionLoadError(e))
        } finally {
            env.setLoading(false)
        }
    }

    private fun friendlySessionLoadError(t: Exception): String {
        // Follows the cause chain to its last element, so a buffer underflow wrapped in other
        // exceptions still maps to the localized catalog-read message.
        val rootCause = generateSequence<Throwable>(t) { it.cause }.last()
        return when (rootCause) {
            is BufferUnderflowException,
            is BufferOverflowException,
            ->
                I18n.deviceString(TrKey.DATA_SESSIONS_CATALOG_READ_FAILED)
            else -> t.message?.takeIf { it.isNotBlank() }
                ?: rootCause.message?.takeIf { it.isNotBlank() }
                ?: t.javaClass.simpleName
        }
    }
}
