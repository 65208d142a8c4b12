/*
 * Keeps two boolean onboarding flags in Settings: completed, and pending-after-first-run. Every
 * operation first checks desktop UI mode support; without it, reads return false and writes do
 * nothing. Scheduling sets pending only if onboarding is not yet completed. Consuming returns
 * pending once and clears it, and marking completed also clears pending.
 */
package com.garvimex.common

import com.russhwolf.settings.Settings

object SimpleOnboardingPrefs {
    private const val KEY_COMPLETED = "simple.onboarding.completed"
    private const val KEY_PENDING_AFTER_FIRST_RUN = "simple.onboarding.pendingFirstRun"

    fun isCompleted(): Boolean =
        UiModePrefs.isDesktopUiModeSupported() &&
            Settings().getBoolean(KEY_COMPLETED, false)

    fun markCompleted() {
        if (!UiModePrefs.isDesktopUiModeSupported()) return
        Settings().putBoolean(KEY_COMPLETED, true)
        Settings().putBoolean(KEY_PENDING_AFTER_FIRST_RUN, false)
    }

    /** Отметить, что онбординг нужно показать после первого запуска (если ещё не пройден). */
    fun scheduleAfterFirstRun() {
        if (!UiModePrefs.isDesktopUiModeSupported() || isCompleted()) return
        Settings().putBoolean(KEY_PENDING_AFTER_FIRST_RUN, true)
    }

    fun consumePendingFirstRun(): Boolean {
        if (!UiModePrefs.isDesktopUiModeSupported()) return false
        val pending = Settings().getBoolean(KEY_PENDING_AFTER_FIRST_RUN, false)
        // The flag is cleared only when it was set, so a second call returns false until it is
        // scheduled again.
        if (pending) Settings().putBoolean(KEY_PENDING_AFTER_FIRST_RUN, false)
        return pending
    }
}
