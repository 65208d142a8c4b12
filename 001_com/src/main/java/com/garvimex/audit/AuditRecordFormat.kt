package com.garvimex.audit

import com.garvimex.StoragePaths
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/** Audit log: one JSON line per record in `audit.jsonl` at the data root. */
internal fun auditFile(): File = File(StoragePaths.rootDir(), "audit.jsonl")

/** Record time in exports: ISO-8601 in UTC. */
internal val auditIsoFmt: DateTimeFormatter = DateTimeFormatter.ISO_INSTANT.withZone(ZoneOffset.UTC)

/** Default operator: the OS account. */
fun defaultAuditOperator(): String = System.getProperty("user.name")?.trim().orEmpty().ifEmpty { "operator" }

/** Timestamp to the millisecond, so it reads back the same from the file. */
internal fun auditTimestampNow(): Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS)

/** The string the record checksum is computed from; prevHash links it to the previous one. */
internal fun auditHashInput(
    id: Long,
    timestamp: Instant,
    action: AuditAction,
    detail: String,
    operator: String,
    prevHash: String,
): String = listOf(id.toString(), timestamp.toString(), action.name, detail, operator, prevHash).joinToString("|")

internal fun auditSha256(input: String): String =
    MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

internal fun toJsonLine(entry: AuditEntry): String =
    buildJsonObject {
        put("id", entry.id)
        put("timestamp", entry.timestamp.toString())
        put("action", entry.action.name)
        put("detail", entry.detail)
        put("operator", entry.operator)
        put("checksum", entry.checksum)
    }.toString()

/**
 * Parses a log line; null if the line cannot be read. integrityOk shows whether the record
 * checksum matches the previous one ([prevHash]) and its fields.
 */
internal fun parseAuditJsonLine(line: String, prevHash: String): AuditEntry? = runCatching {
    val o: JsonObject = Json.parseToJsonElement(line).jsonObject
    val entry = AuditEntry(
        id = o.getValue("id").jsonPrimitive.long,
        timestamp = Instant.parse(o.getValue("timestamp").jsonPrimitive.content),
        action = AuditAction.valueOf(o.getValue("action").jsonPrimitive.content),
        detail = o.getValue("detail").jsonPrimitive.content,
        operator = o.getValue("operator").jsonPrimitive.content,
        checksum = o.getValue("checksum").jsonPrimitive.content,
    )
    val expected = auditSha256(
        auditHashInput(entry.id, entry.timestamp, entry.action, entry.detail, entry.operator, prevHash),
    )
    entry.copy(integrityOk = entry.checksum == expected)
}.getOrNull()
