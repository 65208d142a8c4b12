package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus
import com.garvimex.hid.LoadingProgress

/**
 * Зависимости стирания памяти прибора.
 */
class ClearDeviceSessionsEnvironment(
    val onProgress: (LoadingProgress) -> Unit,
    val setLoading: (Boolean) -> Unit,
    val clearLoadingState: () -> Unit,
    val currentDevice: () -> Device?,
    val readStatus: () -> DeviceStatus?,
    val setStatusOff: () -> Unit,
    val clearMft: () -> Unit,
    val eraseFlash: () -> Unit,
    val refreshAfterErase: suspend (Device) -> Unit,
    /** Обёртка для операций с прибором; по умолчанию просто выполняет операцию */
    val withDeviceTransaction: (Device, () -> Unit) -> Unit = { _, op -> op() },
)
