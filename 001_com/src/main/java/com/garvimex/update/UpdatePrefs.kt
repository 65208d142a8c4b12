package com.garvimex.update

import com.russhwolf.settings.Settings

/**
 * Update settings: auto-check at start, time of the last check, the version the
 * user declined, and the last check status for the settings screen.
 */
object UpdatePrefs {
    private const val KEY_AUTO_CHECK = "update.autoCheck"
    private const val KEY_LAST_CHECK_MS = "update.lastCheckEpochMs"
    private const val KEY_DISMISSED_VERSION = "update.dismissedVersionSemver"
    private const val KEY_LAST_STATUS = "update.lastStatus"
    private const val KEY_LAST_STATUS_DETAIL = "update.lastStatusDetail"

    private const val STATUS_AVAILABLE = "Available"
    private const val STATUS_UP_TO_DATE = "UpToDate"
    private const val STATUS_OFFLINE = "Offline"
    private const val STATUS_ERROR = "Error"

    /** Automatic check at start, at most once a day. */
    private const val STARTUP_CHECK_INTERVAL_MS = 24L * 60L * 60L * 1000L

    /** Auto-check is on by default. */
    fun autoCheckEnabled(): Boolean = Settings().getBoolean(KEY_AUTO_CHECK, true)

    fun setAutoCheckEnabled(enabled: Boolean) {
        Settings().putBoolean(KEY_AUTO_CHECK, enabled)
    }

    /** Time of the last finished check (ms since epoch); 0 means no checks yet. */
    fun lastCheckEpochMs(): Long = Settings().getLong(KEY_LAST_CHECK_MS, 0L)

    fun recordCheckCompleted() {
        Settings().putLong(KEY_LAST_CHECK_MS, System.currentTimeMillis())
    }

    /**
     * Whether a check is due at start: no checks yet or a day has passed since the last one. A stored time
     * in the future (clock set back) also makes the check due.
     */
    fun shouldRunStartupCheck(): Boolean {
        val last = lastCheckEpochMs()
        val now = System.currentTimeMillis()
        return last <= 0L || now < last || now - last >= STARTUP_CHECK_INTERVAL_MS
    }

    /** "Later" in the update dialog: this version is no longer offered automatically. */
    fun setDismissedVersionSemver(versionSemver: String) {
        Settings().putString(KEY_DISMISSED_VERSION, versionSemver)
    }

    /** Only the exact dismissed version is hidden; any other version is offered again. */
    fun isDismissed(manifest: UpdateManifest): Boolean =
        Settings().getStringOrNull(KEY_DISMISSED_VERSION) == manifest.versionSemver

    /** Remembers the check result so the settings screen shows it after a restart. */
    fun recordCheckResult(result: UpdateCheckResult) {
        val (status, detail) = when (result) {
            is UpdateCheckResult.Available -> STATUS_AVAILABLE to result.manifest.versionSemver
            is UpdateCheckResult.UpToDate -> STATUS_UP_TO_DATE to ""
            is UpdateCheckResult.Failed -> STATUS_ERROR to result.message
            // The remaining result is the offline skip.
            else -> STATUS_OFFLINE to ""
        }
        val s = Settings()
        s.putString(KEY_LAST_STATUS, status)
        s.putString(KEY_LAST_STATUS_DETAIL, detail)
    }

    /** Last saved status; Idle before the first check. */
    fun lastSettingsStatus(): SettingsUpdateStatus {
        val s = Settings()
        val detail = s.getString(KEY_LAST_STATUS_DETAIL, "")
        return when (s.getStringOrNull(KEY_LAST_STATUS)) {
            STATUS_AVAILABLE -> SettingsUpdateStatus.Available(detail)
            STATUS_UP_TO_DATE -> SettingsUpdateStatus.UpToDate
            STATUS_OFFLINE -> SettingsUpdateStatus.Offline
            STATUS_ERROR -> SettingsUpdateStatus.Error(detail)
            else -> SettingsUpdateStatus.Idle
        }
    }
}
