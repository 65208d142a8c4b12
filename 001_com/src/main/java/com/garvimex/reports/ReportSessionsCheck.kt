package com.garvimex.reports

import com.garvimex.TrKey
import com.garvimex.device.data.DeviceData

/** Итог проверки сеансов перед экспортом; messageKey — текст причины, когда ok = false. */
data class ReportSessionsCheck(
    val ok: Boolean,
    val messageKey: TrKey? = null,
)

/**
 * Проверяет, что отчёт есть из чего строить: данные загружены, выбран хотя бы один сеанс (null —
 * все сеансы), выбранные сеансы есть в данных и в них есть измерения.
 */
fun checkSessionsForReportExport(data: DeviceData?, selectedSessionIndexes: Set<Int>?): ReportSessionsCheck {
    if (data == null) return ReportSessionsCheck(false, TrKey.REPORT_ERR_NO_DATA)
    if (selectedSessionIndexes != null && selectedSessionIndexes.isEmpty()) {
        return ReportSessionsCheck(false, TrKey.REPORT_ERR_NO_SESSIONS_SELECTED)
    }
    val sessions = selectedSessionIndexes
        ?.sorted()
        ?.mapNotNull { data.sessions.getOrNull(it) }
        ?: data.sessions
    if (sessions.isEmpty()) return ReportSessionsCheck(false, TrKey.REPORT_ERR_NO_SESSIONS_IN_REPORT)
    if (!data.hasMeasurementsFor(sessions)) return ReportSessionsCheck(false, TrKey.REPORT_ERR_NO_MEASUREMENTS)
    return ReportSessionsCheck(true)
}
