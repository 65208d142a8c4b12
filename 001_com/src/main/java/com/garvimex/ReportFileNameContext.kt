package com.garvimex

import com.garvimex.device.Device
import java.time.LocalDateTime

/**
 * Контекст для генерации имени файла отчёта.
 *
 * Поля устройства и документа могут быть null.
 */
data class ReportFileNameContext(
    val serial: Int? = null,
    val deviceName: String? = null,
    val deviceType: String? = null,
    val docName: String? = null,
    val now: LocalDateTime = LocalDateTime.now(),
) {
    /**
     * from() turns a non-positive serial and blank or whitespace-only names into null, so later
     * code sees null rather than zero or empty. Pass an explicit now for a reproducible name,
     * because the default is read at each call.
     */
    companion object {
        /** Собрать контекст из [Device]. Строки триммируются; пустые/нулевые поля → null. */
        fun from(
            device: Device?,
            docName: String,
            now: LocalDateTime = LocalDateTime.now(),
        ): ReportFileNameContext = ReportFileNameContext(
            serial = device?.serialNumber?.takeIf { it > 0 },
            deviceName = device?.name?.trim()?.takeIf { it.isNotEmpty() },
            deviceType = device?.typeTitle?.trim()?.takeIf { it.isNotEmpty() },
            docName = docName.trim().takeIf { it.isNotEmpty() },
            now = now,
        )

        /** Заполнение для preview / демо-данные. */
        fun demo(now: LocalDateTime = LocalDateTime.now()): ReportFileNameContext =
            ReportFileNameContext(
                serial = 256,
                deviceName = "Прибор 1",
                deviceType = "EClerk-M-T",
                docName = "Документ 1",
                now = now,
            )
    }
}
