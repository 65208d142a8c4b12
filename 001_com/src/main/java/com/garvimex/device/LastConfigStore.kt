/*
 * Remembers the last saved device configuration in one in-memory slot shared by the whole process.
 * save overwrites that slot with a fresh Entry, apply hands it to a caller's block, and hasData
 * tells whether anything has been saved yet.
 */
package com.garvimex.device

import java.time.Instant

object LastConfigStore {
    private var last: Entry? = null

    data class Entry(
        val name: String,
        val period: Int,
        val recordType: DeviceConfig.RecordType,
        val startType: DeviceConfig.StartType,
        val isBlinking: Boolean,
        val isScheduled: Boolean = false,
        val timeAlarm: Instant? = null,
        val timeRecStop: Instant? = null,
        val startDelayMinutes: Int? = null,
    )

    val hasData: Boolean get() = last != null

    /**
     * The default arguments match Entry's, so a save without schedule arguments clears any
     * schedule fields from an earlier save.
     */
    fun save(
        name: String,
        period: Int,
        recordType: DeviceConfig.RecordType,
        startType: DeviceConfig.StartType,
        isBlinking: Boolean,
        isScheduled: Boolean = false,
        timeAlarm: Instant? = null,
        timeRecStop: Instant? = null,
        startDelayMinutes: Int? = null,
    ) {
        last = Entry(
            name = name,
            period = period,
            recordType = recordType,
            startType = startType,
            isBlinking = isBlinking,
            isScheduled = isScheduled,
            timeAlarm = timeAlarm,
            timeRecStop = timeRecStop,
            startDelayMinutes = startDelayMinutes,
        )
    }

    fun apply(block: (Entry) -> Unit) {
        // Skips the block entirely when nothing has been saved.
        last?.let(block)
    }
}
