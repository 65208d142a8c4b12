/*
 * Keeps an in-memory copy of an append-only JSON-lines audit file in which each entry's checksum
 * chains from the previous one, starting at "genesis". init loads the file lazily once, and the
 * public methods that read or change entries call it first. append takes an exclusive file lock,
 * rereads the whole file so that entries written by other processes count, then derives the next
 * id and checksum, appends one line and forces it to disk. verify recomputes the chain over the
 * cached entries only. Every method that touches the shared list is synchronized on the object,
 * and the export methods reach the data through all().
 */
package com.garvimex.audit

import java.io.RandomAccessFile
import java.nio.charset.StandardCharsets

/** Хранилище append-only. */
object AuditStore {
    /**
     * Entries in file order; it is cleared and refilled on every reload.
     */
    private val _entries = mutableListOf<AuditEntry>()
    private var loaded = false

    @Synchronized
    fun init() {
        if (loaded) return
        // The flag is set before reading, so the file is read at most once per reset, even if
        // reading throws.
        loaded = true
        loadFromDiskUnlocked()
    }

    private fun loadFromDiskUnlocked() {
        _entries.clear()
        val f = auditFile()
        if (!f.exists()) return
        var prevHash = "genesis"
        f.forEachLine(Charsets.UTF_8) { line ->
            if (line.isBlank()) return@forEachLine
            // Lines that do not parse are skipped and do not advance prevHash, so the next line is
            // checked against the last accepted entry.
            parseAuditJsonLine(line, prevHash)?.let { entry ->
                _entries.add(entry)
                prevHash = entry.checksum
            }
        }
    }

    /**
     * Межпроцессная блокировка + перечитать файл в RAM, чтобы id и checksum продолжали цепочку из файла.
     */
    @Synchronized
    fun append(action: AuditAction, detail: String, operator: String) {
        init()
        val f = auditFile()
        f.parentFile?.mkdirs()
        RandomAccessFile(f, "rw").use { raf ->
            val lock = raf.channel.lock()
            try {
                // The reload is required because another process may have appended since the last
                // read. For example, if the file ends at id 7, the new entry gets id 8 and chains
                // from entry 7's checksum.
                reloadFromRafUnlocked(raf)
                val prevHash = _entries.lastOrNull()?.checksum ?: "genesis"
                // On an empty file the first entry gets id 1 and chains from "genesis".
                val id = (_entries.lastOrNull()?.id ?: 0L) + 1L
                val now = auditTimestampNow()
                val input = auditHashInput(id, now, action, detail, operator, prevHash)
                val checksum = auditSha256(input)
                val entry = AuditEntry(
                    id = id,
                    timestamp = now,
                    action = action,
                    detail = detail,
                    operator = operator,
                    checksum = checksum,
                )
                raf.seek(raf.length())
                val line = toJsonLine(entry) + "\n"
                raf.write(line.toByteArray(StandardCharsets.UTF_8))
                // force(true) pushes both content and metadata to storage before the lock is
                // released.
                raf.channel.force(true)
                // The cache grows only after the write and flush have succeeded.
                _entries.add(entry)
            } finally {
                lock.release()
            }
        }
    }

    private fun reloadFromRafUnlocked(raf: RandomAccessFile) {
        _entries.clear()
        val len = raf.length()
        if (len <= 0L) return
        // The cap is 32 MiB (33,554,432 bytes); a larger file makes append throw, and it also
        // keeps len.toInt() in range.
        if (len > 32L * 1024 * 1024) {
            throw IllegalArgumentException("audit.jsonl too large: $len")
        }
        raf.seek(0)
        val buf = ByteArray(len.toInt())
        raf.readFully(buf)
        var prevHash = "genesis"
        // lineSequence splits on \n, \r\n or \r.
        String(buf, StandardCharsets.UTF_8).lineSequence().forEach { line ->
            if (line.isBlank()) return@forEach
            parseAuditJsonLine(line, prevHash)?.let { entry ->
                _entries.add(entry)
                prevHash = entry.checksum
            }
        }
    }

    @Synchronized
    fun all(): List<AuditEntry> {
        init()
        return _entries.toList()
    }

    @Synchronized
    fun verify(): Boolean {
        init()
        var prevHash = "genesis"
        _entries.forEach { e ->
            val expected = auditSha256(
                auditHashInput(e.id, e.timestamp, e.action, e.detail, e.operator, prevHash),
            )
            // Returns false at the first mismatch, so an edit to any entry also breaks every later
            // link.
            if (e.checksum != expected) return false
            prevHash = e.checksum
        }
        return true
    }

    @Synchronized
    fun clearAll() {
        init()
        _entries.clear()
        // loaded stays true, so later calls keep the empty cache instead of rereading the file.
        // Delete errors are swallowed.
        loaded = true
        runCatching { auditFile().delete() }
    }

    @Synchronized
    fun resetForTests() {
        _entries.clear()
        // Clearing loaded makes the next public call reread from disk.
        loaded = false
        runCatching { auditFile().delete() }
    }

    @Synchronized
    fun reloadFromDiskForTests() {
        _entries.clear()
        loaded = false
        init()
    }

    fun exportCsvString(): String = exportAs(AuditExportFormat.Csv)

    fun exportAs(format: AuditExportFormat): String =
        exportAuditEntries(all(), format)
}
