package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData

/**
 * Зависимости записи файла .ecl: прибор (подключённый или офлайн), снимок данных и блок параметров.
 */
class EclSaveEnvironment(
    val resolveDevice: () -> Device?,
    val getDataSnapshot: () -> DeviceData?,
    val isOnlineDevice: () -> Boolean,
    val readAllDataSnapshot: (Device) -> DeviceData?,
    val buildFileCtrlPayload: (Device) -> ByteArray,
    val setDataSnapshot: (DeviceData?) -> Unit,
)
