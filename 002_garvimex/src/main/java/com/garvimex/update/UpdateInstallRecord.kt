/*
 * Writes and reads small key=value text records of an in-flight install, then turns the pending
 * record, the installer's exit-code record and the running version into a PostUpdateResult.
 * formatPending produces the text that parseProperties later reads back, and evaluate combines
 * both records.
 */
package com.garvimex.update

/**
 * Records a pending install and evaluates its outcome from the installer exit code
 * and the version running after relaunch.
 */
object UpdateInstallRecord {
    const val PENDING_FILE_NAME = "pending-install.properties"
    const val RESULT_FILE_NAME = "install-result.txt"

    const val KEY_FROM_VERSION = "fromVersion"
    const val KEY_TO_VERSION = "toVersion"
    const val KEY_LOG_PATH = "logPath"
    const val KEY_STARTED_AT = "startedAtMs"
    const val KEY_EXIT_CODE = "exitCode"

    fun formatPending(
        fromVersion: String,
        toVersion: String,
        logPath: String,
        startedAtMs: Long,
    ): String =
        buildString {
            // singleLine turns line breaks into spaces, so a value containing one stays on its own
            // line and cannot add a key.
            appendLine("$KEY_FROM_VERSION=${fromVersion.singleLine()}")
            appendLine("$KEY_TO_VERSION=${toVersion.singleLine()}")
            appendLine("$KEY_LOG_PATH=${logPath.singleLine()}")
            appendLine("$KEY_STARTED_AT=$startedAtMs")
        }

    /**
     * Strips a leading BOM, skips blank lines, # lines and lines without '=', and splits at the
     * first '=', so "k=a=b" gives key k with value "a=b"; a repeated key keeps its last value.
     */
    fun parseProperties(text: String): Map<String, String> =
        text.trimStart('\uFEFF')
            .lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") && '=' in it }
            .associate { line ->
                val key = line.substringBefore('=').trim()
                val value = line.substringAfter('=').trim()
                key to value
            }

    /**
     * Null when the file is absent, the exitCode key is missing, or its value is not an integer.
     */
    fun parseExitCode(resultText: String?): Int? {
        if (resultText == null) return null
        return parseProperties(resultText)[KEY_EXIT_CODE]?.toIntOrNull()
    }

    /**
     * Evaluates pending state against exit-code file and the version running now.
     *
     * @param pendingText content of [PENDING_FILE_NAME], or null when there is no in-flight update
     * @param resultText content of [RESULT_FILE_NAME], or null when it is absent
     * @param currentVersionBuild version running now
     */
    fun evaluate(
        pendingText: String?,
        resultText: String?,
        currentVersionBuild: String,
    ): PostUpdateResult? {
        // No pending record, a missing toVersion or a blank one all mean there is no result to
        // report.
        if (pendingText == null) return null
        val pending = parseProperties(pendingText)
        val toVersion = pending[KEY_TO_VERSION] ?: return null
        if (toVersion.isBlank()) return null

        val logPath = pending[KEY_LOG_PATH].orEmpty()
        val exitCode = parseExitCode(resultText)
        val targetReached = !isRemoteVersionNewer(currentVersionBuild, toVersion)

        // The version check runs first, so reaching toVersion counts as Installed even with a
        // nonzero exit code; otherwise a missing or nonzero code means Failed, and a zero code
        // with the old version still running means VersionUnchanged.
        return when {
            targetReached ->
                PostUpdateResult.Installed(
                    toVersion = toVersion,
                    runningVersion = currentVersionBuild,
                    logPath = logPath,
                )
            exitCode == null || exitCode != 0 ->
                PostUpdateResult.Failed(
                    toVersion = toVersion,
                    runningVersion = currentVersionBuild,
                    logPath = logPath,
                    exitCode = exitCode,
                )
            else ->
                PostUpdateResult.VersionUnchanged(
                    toVersion = toVersion,
                    runningVersion = currentVersionBuild,
                    logPath = logPath,
                )
        }
    }

    private fun String.singleLine(): String =
        replace('\r', ' ').replace('\n', ' ').trim()
}
