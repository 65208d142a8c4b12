/*
 * Keeps the audit journal in a file as one JSON line per entry, with an in-memory copy. Each
 * checksum hashes the entry's fields plus the previous checksum, starting from "genesis", which
 * forms a chain. append takes an exclusive file lock, rereads the file, then writes and flushes
 * the new line before caching it. Reads load the file once through init.
 */
package com.garvimex.audit

import java.io.RandomAccessFile

/**
 * Append-only журнал в JSONL + блокировка файла при записи (RandomAccessFile + FileLock).
 * Кеш в памяти синхронизируется с диском перед каждым append.
 */
object AuditStore {

    private val _entries = mutableListOf<AuditEntry>()
    /**
     * Guards the one-time disk load; the test helpers reset it to force a reread.
     */
    private var loaded = false

    @Synchronized
    fun init() {
        if (loaded) return
        loaded = true
        loadFromDiskUnlocked()
    }

    private fun loadFromDiskUnlocked() {
        _entries.clear()
        val file = auditFile()
        if (!file.exists()) return
        var prevHash = "genesis"
        file.forEachLine(Charsets.UTF_8) { line ->
            if (line.isBlank()) return@forEachLine
            // Lines that parse to null are skipped and don't advance the previous hash.
            parseAuditJsonLine(line, prevHash)?.let { entry ->
                _entries.add(entry)
                prevHash = entry.checksum
            }
        }
    }

    @Synchronized
    fun append(action: AuditAction, detail: String, operator: String) {
        init()
        val file = auditFile().apply { parentFile?.mkdirs() }
        RandomAccessFile(file, "rw").use { raf ->
            val lock = raf.channel.lock()
            try {
                // Rereading under the lock picks up lines that other processes appended, so the id
                // and previous hash follow the real end of the file.
                reloadFromRafUnlocked(raf)
                val prevHash = _entries.lastOrNull()?.checksum ?: "genesis"
                // After id 41 the next id is 42; an empty journal starts at 1.
                val id = (_entries.lastOrNull()?.id ?: 0L) + 1L
                val ts = auditTimestampNow()
                val checksum = auditSha256(auditHashInput(id, ts, action, detail, operator, prevHash))
                val entry = AuditEntry(
                    id = id,
                    timestamp = ts,
                    action = action,
                    detail = detail,
                    operator = operator,
                    checksum = checksum,
                    integrityOk = true,
                )
                raf.seek(raf.length())
                val line = toJsonLine(entry) + "\n"
                raf.write(line.toByteArray(Charsets.UTF_8))
                // Flushes content and metadata before caching, so a failed write leaves the cache
                // without the entry.
                raf.channel.force(true)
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
        // The 32 MiB limit (33,554,432 bytes) also keeps len.toInt() within Int range.
        if (len > 32 * 1024 * 1024) throw IllegalArgumentException("audit.jsonl too large: $len")
        raf.seek(0)
        val bytes = ByteArray(len.toInt())
        raf.readFully(bytes)
        var prevHash = "genesis"
        String(bytes, Charsets.UTF_8).lineSequence().forEach { line ->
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

    /** Проверяет непрерывность хеш-цепочки всех записей. */
    @Synchronized
    fun verify(): Boolean {
        init()
        var prevHash = "genesis"
        // Checks the cached entries, not the file; a changed field or a broken link changes the
        // recomputed hash.
        for (e in _entries) {
            val expected = auditSha256(auditHashInput(e.id, e.timestamp, e.action, e.detail, e.operator, prevHash))
            if (e.checksum != expected) return false
            prevHash = e.checksum
        }
        return true
    }

    @Synchronized
    fun clearAll() {
        init()
        _entries.clear()
        loaded = true
        // Delete failures are swallowed. The cache still empties, and if the file survives, the
        // next append rereads its entries.
        runCatching { auditFile().delete() }
    }

    @Synchronized
    fun resetForTests() {
        _entries.clear()
        loaded = false
        runCatching { auditFile().delete() }
    }

    /** Тест: сброс кеша и повторное чтение журнала с диска. */
    @Synchronized
    fun reloadFromDiskForTests() {
        _entries.clear()
        loaded = false
        init()
    }

    fun exportCsvString(): String = exportAs(AuditExportFormat.Csv)

    fun exportAs(format: AuditExportFormat): String = exportAuditEntries(all(), format)
}
