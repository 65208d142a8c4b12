package com.garvimex.update

import com.russhwolf.settings.Settings

/**
 * Настройки обновлений: автопроверка при запуске, время последней проверки, версия, от которой
 * пользователь отказался, и последний статус проверки для экрана настроек.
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

    /** Автоматическая проверка при запуске — не чаще раза в сутки. */
    private const val STARTUP_CHECK_INTERVAL_MS = 24L * 60L * 60L * 1000L

    /** Автопроверка включена по умолчанию. */
    fun autoCheckEnabled(): Boolean = Settings().getBoolean(KEY_AUTO_CHECK, true)

    fun setAutoCheckEnabled(enabled: Boolean) {
        Settings().putBoolean(KEY_AUTO_CHECK, enabled)
    }

    /** Время последней завершённой проверки (мс от эпохи); 0 — проверок ещё не было. */
    fun lastCheckEpochMs(): Long = Settings().getLong(KEY_LAST_CHECK_MS, 0L)

    fun recordCheckCompleted() {
        Settings().putLong(KEY_LAST_CHECK_MS, System.currentTimeMillis())
    }

    /**
     * Пора ли проверять при запуске: проверок не было или с последней прошли сутки. A stored time
     * in the future (clock set back) also makes the check due.
     */
    fun shouldRunStartupCheck(): Boolean {
        val last = lastCheckEpochMs()
        val now = System.currentTimeMillis()
        return last <= 0L || now < last || now - last >= STARTUP_CHECK_INTERVAL_MS
    }

    /** «Позже» в диалоге обновления: эта версия больше не предлагается автоматически. */
    fun setDismissedVersionSemver(versionSemver: String) {
        Settings().putString(KEY_DISMISSED_VERSION, versionSemver)
    }

    /** Only the exact dismissed version is hidden; any other version is offered again. */
    fun isDismissed(manifest: UpdateManifest): Boolean =
        Settings().getStringOrNull(KEY_DISMISSED_VERSION) == manifest.versionSemver

    /** Запоминает итог проверки, чтобы экран настроек показал его после перезапуска. */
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

    /** Последний сохранённый статус; до первой проверки — Idle. */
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
