/*
 * Thin facade over AuditStore that writes and reads the journal. entries returns newest first,
 * while exports keep the stored oldest-first order.
 */
package com.garvimex.audit

/**
 * Журнал событий с хеш-цепочкой и дозаписью на диск.
 */
object AuditLogger {

    fun log(action: AuditAction, detail: String, operator: String = defaultAuditOperator()) {
        AuditStore.append(action, detail, operator)
    }

    fun entries(): List<AuditEntry> = AuditStore.all().reversed()

    fun verifyChain(): Boolean = AuditStore.verify()

    fun exportCsv(): String = AuditStore.exportCsvString()

    fun export(format: AuditExportFormat): String = AuditStore.exportAs(format)

    fun clearAll() = AuditStore.clearAll()
}
