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
 * Момент, от которого проверяется расписание записи: позднейшее из часов ПК и [deviceTime]
 * (см. [scheduleReferenceTime]). Пока [enabled], значение обновляется раз в секунду, так что
 * старт, ставший прошлым, блокирует запись без действий пользователя.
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
