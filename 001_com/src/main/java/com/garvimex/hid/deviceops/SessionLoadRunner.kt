/*
 * Loads a recorder's session catalog and, when requested, its measurement data, then publishes the
 * results to session state and the cache. loadSessionsData does the device work on
 * Dispatchers.Default. It reuses or reads the catalog and narrows it to the selected indexes.
 * Sessions whose parsed channels still fit are taken through SessionReuse, and the rest are read
 * into one DeviceData.Builder. Progress goes out through env.onProgress at each step. After that,
 * the result is published only if the device is still current. The two small helpers let a caller
 * return before any read.
 */
package com.garvimex.hid.deviceops

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.LastMeasure
import com.garvimex.device.data.SessionCatalogReadResult
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.LoadingProgress
import java.util.concurrent.CancellationException
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Runs and orchestrates session loading operations
 */
internal object SessionLoadRunner {
    /**
     * True only for an unforced catalog-only request that already has a catalog. For example,
     * withData=false, forceRefresh=false and catalogSize=3 gives true, while a forced request, a
     * data request or catalogSize=0 gives false.
     */
    fun shouldSkipCatalogOnlyLoad(withData: Boolean, forceRefresh: Boolean, catalogSize: Int): Boolean {
        return !withData && !forceRefresh && catalogSize > 0
    }

    fun cachedDataForSelection(
        cache: SessionDataCacheOps,
        withData: Boolean,
        forceRefresh: Boolean,
        selectedSessionIndexes: Set<Int>?
    ): DeviceData? {
        // Looks up the same selection key that loadSessionsData stores under, so a repeated
        // selection hits the cache; catalog-only or forced requests always get null.
        if (withData && !forceRefresh) return cache.get(cache.selectionKey(selectedSessionIndexes))
        return null
    }

    suspend fun loadSessionsData(
        device: Device,
        request: SessionLoadRequest,
        priorData: DeviceData?,
        existingCatalog: List<SessionInfo>,
        hostSessionDataDeviceSerial: Int?,
        env: SessionLoadEnvironment
    ): SessionLoadOutcome {
        env.onProgress(LoadingProgress(true, I18n.deviceString(TrKey.LOADING_STEP1_READ_INDEX)))
        val (catalogResult, built, lastMeasure) = withContext(Dispatchers.Default) {
            // An unforced request with a known catalog skips reading the index from the device;
            // forceRefresh or an empty catalog always reads it again.
            val catalogResult = if (!request.forceRefresh && existingCatalog.isNotEmpty()) {
                SessionCatalogReadResult(existingCatalog)
            } else {
                env.readSessionCatalog(device)
            }
            val freshCatalog = catalogResult.sessions
            // Stops if the coroutine was cancelled during the catalog read, before any progress or
            // measurement work.
            ensureActive()
            val selected = request.selectedSessionIndexes
            // Selected indexes are positions in the fresh catalog, and indexes past its end match
            // nothing; a null or empty selection loads every session.
            val sessionsToLoad = if (request.withData && !selected.isNullOrEmpty()) {
                freshCatalog.filterIndexed { index, _ -> index in selected }
            } else {
                freshCatalog
            }
            val totalMeasures = sessionsToLoad.sumOf { it.measuresCount }
            val totalBytes = sessionsToLoad.sumOf { it.memorySize.toLong() }

            val indexMessage = if (request.withData && !selected.isNullOrEmpty()) {
                I18n.deviceString(TrKey.LOADING_STEP1_SELECTED_FMT, sessionsToLoad.size, freshCatalog.size)
            } else {
                I18n.deviceString(TrKey.LOADING_STEP1_FOUND_FMT, freshCatalog.size)
            }
            // Catalog-only loads report zero byte and value totals.
            env.onProgress(LoadingProgress(
                isLoading = true,
                message = indexMessage,
                bytesTotal = if (request.withData) totalBytes else 0L,
                valuesTotal = if (request.withData) totalMeasures else 0L
            ))

            // The builder gets both the sessions to load and the full catalog; it is filled on
            // every path but built only when data was requested.
            val builder = DeviceData.Builder(device.adjust, sessionsToLoad, freshCatalog)
            if (request.withData) {
                val deviceSerial = device.serialNumber
                val sessionsNeedingRead = mutableListOf<SessionInfo>()
                for (info in sessionsToLoad) {
                    // Each session either takes its parsed channels from priorData or is queued
                    // for a device read; reuse requires the same owning serial, the same device
                    // type and channel sizes that match the session.
                    val reuse = SessionReuse.reusableSessionChannelsFrom(
                        prior = priorData,
                        hostSessionDataDeviceSerial = hostSessionDataDeviceSerial,
                        deviceSerial = deviceSerial,
                        deviceAdjust = device.adjust,
                        info = info
                    )
                    if (reuse != null) builder.reuseParsedSession(info, reuse)
                    else sessionsNeedingRead.add(info)
                }
                // When some sessions were reused, progress is reported at once, so the counters
                // start from the reused amount rather than zero.
                if (builder.measuresParsed > 0L) {
                    env.onProgress(
                        sessionLoadProgress(
                            builder = builder,
                            totalMeasures = totalMeasures,
                            totalBytes = totalBytes,
                            message = I18n.deviceString(
                                TrKey.LOADING_STEP2_SESSION_FMT,
                                0,
                                sessionsNeedingRead.size,
                                0,
                                0
                            )
                        )
                    )
                }
                if (sessionsNeedingRead.isNotEmpty()) {
                    // The callback runs for each read step, and ensureActive aborts the read
                    // between steps on cancellation. current is zero-based, hence +1, and
                    // positions are shown in units of 1024 bytes. For example, current=0,
                    // sessionCount=2, pos=3072 and total=10240 shows session 1 of 2, 3 of 10.
                    env.readSessionMeasurements(sessionsNeedingRead, builder) { current, sessionCount, pos, total ->
                        ensureActive()
                        env.onProgress(
                            sessionLoadProgress(
                                builder = builder,
                                totalMeasures = totalMeasures,
                                totalBytes = totalBytes,
                                message = I18n.deviceString(
                                    TrKey.LOADING_STEP2_SESSION_FMT,
                                    current + 1,
                                    sessionCount,
                                    pos / 1024,
                                    total.coerceAtLeast(1) / 1024
                                ),
                                currentSession = current + 1,
                                totalSessions = sessionCount
                            )
                        )
                    }
                }
            }
            // The final report forces the counters to their totals, so progress ends full even if
            // the parsed counts fell short.
            env.onProgress(
                sessionLoadProgress(
                    builder = builder,
                    totalMeasures = totalMeasures,
                    totalBytes = totalBytes,
                    message = I18n.deviceString(TrKey.LOADING_STEP3_PROCESSING),
                    currentSession = 0,
                    totalSessions = 0,
                    forceComplete = true
                )
            )
            // Catalog-only requests produce no DeviceData.
            val built = if (request.withData) builder.build() else null

            // The last measure is read on every call, including catalog-only loads.
            val lastMeasure = env.readLastMeasure(device)
            Triple(catalogResult, built, lastMeasure)
        }

        // If another device became current during the background work, nothing is published and
        // the caller receives a cancellation.
        if (!env.isCurrentDevice(device)) {
            throw CancellationException("Active recorder changed while reading sessions")
        }

        env.sessionOps.setCatalog(catalogResult.sessions)
        // A catalog notice is recorded as an error only when the read produced one.
        catalogResult.userNoticeOrNull()?.let(env.sessionOps::recordError)
        env.sessionOps.sessionsCountValue = catalogResult.sessions.size

        // The owning serial moves to this device only when data was built; otherwise the previous
        // owner is kept, and SessionReuse compares against it on the next load.
        val newHostSessionSerial = if (request.withData && built != null) {
            device.serialNumber
        } else {
            hostSessionDataDeviceSerial
        }
        if (request.withData) {
            // This is the key that cachedDataForSelection looks up, so the next unforced request
            // for the same selection returns this data.
            val key = env.sessionCacheOps.selectionKey(request.selectedSessionIndexes)
            if (built != null) env.sessionCacheOps.put(key, built)
            val loadedCount = built?.sessions?.size ?: 0
            // The audit entry lists the selected indexes only when a selection was given;
            // otherwise the suffix is empty.
            AuditLogger.log(
                AuditAction.SESSION_LOAD,
                I18n.deviceString(
                    TrKey.AUDIT_SESSION_LOAD_FMT,
                    device.name,
                    loadedCount,
                    if (request.selectedSessionIndexes.isNullOrEmpty()) ""
                    else I18n.deviceString(
                        TrKey.AUDIT_SESSION_LOAD_SELECTED_SUFFIX_FMT,
                        request.selectedSessionIndexes.joinToString()
                    )
                )
            )
            // Runs only for data requests, after caching and auditing.
            env.onAfterDataLoad()
        }
        return SessionLoadOutcome(
            data = built,
            lastMeasure = lastMeasure,
            hostSessionDataDeviceSerial = newHostSessionSerial
        )
    }

    // Parsed counts are clamped to the totals; forceComplete reports the totals as fully done.
    private fun sessionLoadProgress(
        builder: DeviceData.Builder,
        totalMeasures: Long,
        totalBytes: Long,
        message: String,
        currentSession: Int = 0,
        totalSessions: Int = 0,
        forceComplete: Boolean = false
    ): LoadingProgress = LoadingProgress(
        isLoading = true,
        message = message,
        current = currentSession,
        total = totalSessions,
        bytesCurrent = if (forceComplete && totalBytes > 0L) totalBytes
        else builder.bytesLoaded.coerceAtMost(totalBytes.coerceAtLeast(0L)),
        bytesTotal = totalBytes,
        valuesCurrent = if (forceComplete && totalMeasures > 0L) totalMeasures
        else builder.measuresParsed.coerceAtMost(totalMeasures.coerceAtLeast(0L)),
        valuesTotal = totalMeasures
    )
}
