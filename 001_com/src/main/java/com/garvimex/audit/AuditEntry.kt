/*
 * Immutable record of one audit log entry, carrying the hash-chain checksum and an integrity flag.
 */
package com.garvimex.audit

import java.time.Instant

data class AuditEntry(
    val id: Long,
    val timestamp: Instant,
    val action: AuditAction,
    val detail: String,
    val operator: String = "operator",
    val checksum: String,
    /** Признак целостности записи. */
    val integrityOk: Boolean = true,
)
