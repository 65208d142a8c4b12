package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.LastMeasure
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.LoadingProgress
import com.garvimex.hid.OnlineHistoryPoint

/**
 * Зависимости для онлайн-гидратации истории из выгрузки сессий.
 */
class OnlineSessionHydrateEnvironment(
    val currentDevice: () -> Device?,
    val history: () -> List<OnlineHistoryPoint>,
    val readLastMeasure: (Device) -> LastMeasure?,
    val onLastMeasure: (LastMeasure) -> Unit,
    val readSessionInfos: (Device) -> List<SessionInfo>,
    val readSessionMeasurements:
        (List<SessionInfo>, DeviceData.Builder, (Int, Int, Int, Int) -> Unit) -> Unit,
    val replaceHistory: (List<OnlineHistoryPoint>) -> Unit,
    val setHydrating: (Boolean) -> Unit,
    val onProgress: (LoadingProgress) -> Unit,
    val isHydrateEnabled: () -> Boolean = { true },
)
