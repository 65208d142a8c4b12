/*
 * Builds online history from session channel arrays, keeping at most maxPoints of the newest
 * samples; each point gathers one value per channel at a shared index, takes its time from the
 * session and is numbered to end at currentLastNum.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.OnlineHistoryPoint

object OnlineSessionHydrateLogic {
    fun historyFromSessionChannels(
        channels: List<DoubleArray>,
        session: SessionInfo,
        currentLastNum: Long,
        maxPoints: Int = OnlinePollingRunner.HISTORY_MAX_POINTS,
    ): List<OnlineHistoryPoint> {
        if (channels.isEmpty() || maxPoints <= 0) {
            return emptyList()
        }
        // The shortest channel sets the length, so every index used exists in all channels.
        val loadedCount = channels.minOf { it.size }
        if (loadedCount <= 0) {
            return emptyList()
        }
        val startIdx = (loadedCount - maxPoints).coerceAtLeast(0)
        val count = loadedCount - startIdx
        if (count <= 0) {
            return emptyList()
        }
        // With currentLastNum 100 and count 30, numbers run 71 to 100; a smaller currentLastNum
        // clamps the start to 1.
        val startLastNum =
            if (currentLastNum > 0L) {
                (currentLastNum - count + 1L).coerceAtLeast(1L)
            } else {
                1L
            }
        return List(count) { i ->
            val idx = startIdx + i
            val values = DoubleArray(channels.size) { ch -> channels[ch][idx] }
            OnlineHistoryPoint(
                index = i,
                values = values,
                lastNum = startLastNum + i,
                time =
                    session.dateTimeForMeasureIndex(idx.toLong()).toEpochMilli(),
            )
        }
    }
}
