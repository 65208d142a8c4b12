/*
 * Builds the key=value text of a pending-install record and later classifies how the install went.
 * It compares that record with the installer's result text and the running build version.
 * formatPending writes the record, and parseProperties reads both texts. evaluate combines them
 * through isRemoteVersionNewer into a PostUpdateResult, or null when there is no usable record. A
 * separate function turns the installer's exit code into English or Russian text.
 */
package com.garvimex.update

/**
 * Запись об ожидаемой установке обновления и разбор её результата.
 */
object UpdateInstallRecord {
    const val PENDING_FILE_NAME = "pending-install.properties"
    const val RESULT_FILE_NAME = "install-result.txt"

    const val KEY_FROM_VERSION = "fromVersion"
    const val KEY_TO_VERSION = "toVersion"
    const val KEY_LOG_PATH = "logPath"
    const val KEY_STARTED_AT = "startedAtMs"
    /**
     * Read only from the result text; formatPending never writes it.
     */
    const val KEY_EXIT_CODE = "exitCode"

    fun formatPending(
        fromVersion: String,
        toVersion: String,
        logPath: String,
        startedAtMs: Long,
    ): String = buildString {
        // singleLine stops a value containing CR or LF from spilling into extra lines, which
        // parseProperties would read as separate keys.
        appendLine("$KEY_FROM_VERSION=${fromVersion.singleLine()}")
        appendLine("$KEY_TO_VERSION=${toVersion.singleLine()}")
        appendLine("$KEY_LOG_PATH=${logPath.singleLine()}")
        appendLine("$KEY_STARTED_AT=$startedAtMs")
    }

    /**
     * Strips a leading BOM and skips blank lines, '#' comments and lines without '='. Each line is
     * split at its first '=', so "a = b=c" gives "a" to "b=c". If a key repeats, the later value
     * wins.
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
     * A null text, a missing key, or a non-numeric value such as "exitCode=abc" all give null.
     */
    fun parseExitCode(resultText: String?): Int? {
        if (resultText == null) {
            return null
        }
        return parseProperties(resultText)[KEY_EXIT_CODE]?.toIntOrNull()
    }

    fun evaluate(
        pendingText: String?,
        resultText: String?,
        currentVersionBuild: String,
    ): PostUpdateResult? {
        if (pendingText == null) {
            return null
        }
        val pending = parseProperties(pendingText)
        // A missing or blank toVersion counts the same as having no record, so evaluate returns
        // null.
        val targetVersion = pending[KEY_TO_VERSION] ?: return null
        if (targetVersion.isBlank()) {
            return null
        }
        val logPath = pending[KEY_LOG_PATH].orEmpty()
        val exitCode = parseExitCode(resultText)
        // When isRemoteVersionNewer reports the target as not newer than the running build, the
        // result is Installed. This holds whatever exit code was recorded.
        val isAtOrAboveTarget = !isRemoteVersionNewer(currentVersionBuild, targetVersion)
        return when {
            isAtOrAboveTarget ->
                PostUpdateResult.Installed(
                    targetVersion = targetVersion,
                    currentVersion = currentVersionBuild,
                    logPath = logPath,
                )
            // The version is still below the target here. A missing result or unreadable code
            // (null) and any non-zero code both become Failed. An exit code of 0 falls through to
            // VersionUnchanged.
            exitCode == null || exitCode != 0 ->
                PostUpdateResult.Failed(
                    targetVersion = targetVersion,
                    currentVersion = currentVersionBuild,
                    logPath = logPath,
                    exitCode = exitCode,
                )
            else ->
                PostUpdateResult.VersionUnchanged(
                    targetVersion = targetVersion,
                    currentVersion = currentVersionBuild,
                    logPath = logPath,
                )
        }
    }

    private fun String.singleLine(): String = replace('\r', ' ').replace('\n', ' ').trim()
}

/**
 * Codes 2 and 5 share one text, as do 7 and 8. Every other code, including 0, falls to the generic
 * text carrying the number.
 */
fun innoSetupExitCodeDescription(
    code: Int?,
    isEnglish: Boolean,
): String =
    when (code) {
        null ->
            if (isEnglish) {
                "the installer did not report a result"
            } else {
                "установщик не сообщил результат"
            }
        1 ->
            if (isEnglish) "setup failed to initialize"
            else "установщик не смог запуститься"
        3 ->
            if (isEnglish) "fatal error while preparing"
            else "критическая ошибка при подготовке"
        4 ->
            if (isEnglish) "fatal error during installation"
            else "критическая ошибка во время установки"
        2,
        5,
        ->
            if (isEnglish) "installation was cancelled"
            else "установка отменена"
        6 ->
            if (isEnglish) "setup was terminated"
            else "установщик был принудительно завершён"
        7,
        8,
        ->
            if (isEnglish) {
                "installation could not be prepared (files in use or a reboot is required)"
            } else {
                "не удалось подготовить установку (файлы заняты или нужна перезагрузка)"
            }
        else ->
            if (isEnglish) {
                "installer exit code $code"
            } else {
                "код установщика $code"
            }
    }
