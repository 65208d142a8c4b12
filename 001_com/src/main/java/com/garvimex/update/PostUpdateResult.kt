/*
 * Describes the outcome of an update attempt as one of three cases, each carrying the target
 * version, the current version and a log path; only Failed adds an exit code. Being sealed lets a
 * `when` over these cases be exhaustive.
 */
package com.garvimex.update

sealed class PostUpdateResult {
    abstract val targetVersion: String
    abstract val currentVersion: String
    abstract val logPath: String

    data class Installed(
        override val targetVersion: String,
        override val currentVersion: String,
        override val logPath: String,
    ) : PostUpdateResult()

    data class VersionUnchanged(
        override val targetVersion: String,
        override val currentVersion: String,
        override val logPath: String,
    ) : PostUpdateResult()

    /**
     * exitCode is nullable, so a failure can be reported without a process exit code.
     */
    data class Failed(
        override val targetVersion: String,
        override val currentVersion: String,
        override val logPath: String,
        val exitCode: Int?,
    ) : PostUpdateResult()
}
