package com.garvimex.reports

import com.garvimex.TrKey
import com.garvimex.device.data.DeviceData

/** Result of the session check before export; messageKey is the reason text when ok = false. */
data class ReportSessionsCheck(
    val ok: Boolean,
    val messageKey: TrKey? = null,
)

/**
 * Checks there is something to build the report from: data loaded, at least one session chosen (null means
 * all sessions), the chosen sessions are in the data and have measures.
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
