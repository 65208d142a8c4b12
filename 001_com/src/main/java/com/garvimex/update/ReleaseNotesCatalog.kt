/*
 * Reads a bundled JSON resource once, on first access to entries, decodes it leniently into rows
 * and turns each row into a ReleaseNotesEntry with trimmed fields. Rows whose version string is
 * blank after trimming are dropped. Both latest and forVersion search that cached list, so file
 * order decides which entry each returns.
 */
package com.garvimex.update

import norvonix.common.generated.resources.Res
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

object ReleaseNotesCatalog {
    private const val RELEASE_NOTES_RESOURCE = "files/release-notes.json"

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * A read or parse failure in loadEntries is thrown from whichever call first touches this
     * list.
     */
    val entries: List<ReleaseNotesEntry> by lazy { loadEntries() }

    /**
     * error() throws IllegalStateException when no entry survived loading.
     */
    val latest: ReleaseNotesEntry
        get() = entries.firstOrNull()
            ?: error("release-notes.json is empty or missing")

    /**
     * The argument is trimmed to match the stored versions, which are trimmed too; with duplicate
     * versions, the first one in file order wins.
     */
    fun forVersion(versionSemver: String): ReleaseNotesEntry? =
        entries.firstOrNull { it.versionSemver == versionSemver.trim() }

    private fun loadEntries(): List<ReleaseNotesEntry> {
        // runBlocking lets the suspending resource read run inside this plain function; any
        // failure is rethrown with the resource path.
        val body = runCatching {
            runBlocking { Res.readBytes(RELEASE_NOTES_RESOURCE).decodeToString() }
        }.getOrElse { throw IllegalStateException("Cannot read $RELEASE_NOTES_RESOURCE", it) }
        val dto = json.decodeFromString<ReleaseNotesFileDto>(body)
        return dto.releases.map { row ->
            ReleaseNotesEntry(
                versionSemver = row.versionSemver.trim(),
                publishedAt = row.publishedAt.trim(),
                versionBuild = row.versionBuild.trim(),
                headlineRu = row.headlineRu.trim(),
                headlineEn = row.headlineEn.trim(),
                notesRu = row.releaseNotesRu.trim(),
                notesEn = row.releaseNotesEn.trim(),
            )
        }.filter { it.versionSemver.isNotBlank() }
    }
}
