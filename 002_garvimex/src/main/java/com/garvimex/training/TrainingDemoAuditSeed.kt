/*
 * Writes four demo audit entries, each prefixed with the demo marker, unless any existing entry's
 * detail already contains that marker.
 */
package com.garvimex.training

import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger

private const val DEMO_MARKER = "training-demo"

/** Demo audit entries; duplicates are not added on re-enter. */
internal object TrainingDemoAuditSeed {
    fun seedIfNeeded() {
        // A single earlier entry carrying the marker skips all four writes, so entering the demo
        // again adds nothing new.
        if (AuditLogger.entries().any { it.detail.contains(DEMO_MARKER) }) return
        AuditLogger.log(
            AuditAction.SESSION_LOAD,
            "$DEMO_MARKER: загружены 3 демо-сессии EClerk-M-RHT",
        )
        AuditLogger.log(
            AuditAction.CONFIG_WRITE,
            "$DEMO_MARKER: применена учебная конфигурация «Demo / Cold storage»",
        )
        AuditLogger.log(
            AuditAction.REPORT_EXPORT,
            "$DEMO_MARKER: пример экспорта отчёта (PDF)",
        )
        AuditLogger.log(
            AuditAction.SETTINGS_CHANGE,
            "$DEMO_MARKER: запуск интерактивного тура",
        )
    }
}
