package com.garvimex.hid.deviceops

import com.garvimex.device.DeviceStatus

/**
 * Чистая логика онлайн-мониторинга (без HID и состояния).
 */
object OnlineMonitoringLogic {

    /**
     * Интервал опроса, секунды (1..60). Запрошенный интервал 0 или меньше означает «авто»:
     * берётся период записи прибора; без прибора или конфигурации период равен 0, тогда 1 с.
     */
    fun resolvePollIntervalSec(devicePeriodSec: Int, requestedSec: Int): Int {
        val sec = if (requestedSec > 0) requestedSec else devicePeriodSec
        return sec.coerceIn(1, 60)
    }

    /** Выход из записи (ON → не ON) останавливает сеанс на приборе, поэтому требует подтверждения. */
    fun deviceStatusChangeNeedsRecordingConfirm(from: DeviceStatus, to: DeviceStatus): Boolean =
        from == DeviceStatus.ON && to != DeviceStatus.ON
}
