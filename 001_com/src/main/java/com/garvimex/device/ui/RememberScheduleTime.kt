package com.garvimex.device.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.garvimex.device.scheduleReferenceTime

import java.time.Instant

import kotlinx.coroutines.delay

/**
 * The moment the recording schedule is checked against: the later of the PC clock and [deviceTime]
 * (see [scheduleReferenceTime]). While [enabled], it updates once a second, so a
 * start that has become past blocks the write without user action.
 */
@Composable
internal fun rememberScheduleTime(enabled: Boolean, deviceTime: Instant? = null): Instant {
    var now by remember { mutableStateOf(scheduleReferenceTime(deviceTime)) }
    LaunchedEffect(enabled, deviceTime) {
        now = scheduleReferenceTime(deviceTime)
        while (enabled) {
            delay(1_000L)
            now = scheduleReferenceTime(deviceTime)
        }
    }
    return now
}
