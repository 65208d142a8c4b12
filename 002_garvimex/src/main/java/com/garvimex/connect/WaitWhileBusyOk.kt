package com.garvimex.connect

import com.garvimex.common.applyLegacyRecordingOnConnectAutoAction
import com.garvimex.device.DeviceGateway
import kotlinx.coroutines.delay

/** Для legacy-пути: если overlay-диалог исчез, мы не находимся в режиме загрузки,
 *  подключённый серийник не изменился — считаем «busy завершён успешно».
 *  Если серийник сменился или устройство отключено — возвращает `false`. */
internal suspend fun waitWhileBusyOk(manager: DeviceGateway, serial: Int): Boolean {
    while (true) {
        // Re-checked on every pass, so a disconnect (null device) or a different serial ends the
        // wait with false.
        if (manager.device?.serialNumber != serial) return false
        applyLegacyRecordingOnConnectAutoAction(manager.legacy)
        val uiBlocks =
            manager.legacy.pendingLegacyNonOffDecision.value != null ||
                manager.isLoadingState().value
        if (!uiBlocks) return true
        // Polls every 200 ms with no timeout, looping until nothing blocks or the serial changes.
        delay(200)
    }
}
