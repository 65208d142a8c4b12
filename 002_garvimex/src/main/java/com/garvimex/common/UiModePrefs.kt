package com.garvimex.common

import com.russhwolf.settings.Settings

/**
 * Хранилище режима UI.
 *
 * - Определяет, какой режим UI использовать.
 * - Флаг SIMPLE_MODE_USER_VISIBLE: скрывает Simple от пользователя.
 */
object UiModePrefs {
    // Режим Simple скрыт от пользователя.
    private const val SIMPLE_MODE_USER_VISIBLE = false

    fun isSimpleModeUserVisible(): Boolean = SIMPLE_MODE_USER_VISIBLE

    private const val KEY = "ui.mode"
    private const val KEY_USER_CHOSEN = "ui.mode.userChosen"

    fun isDesktopUiModeSupported(): Boolean =
        currentPlatform == Platform.WINDOWS ||
            currentPlatform == Platform.LINUX ||
            currentPlatform == Platform.MACOS

    fun mode(): UiMode {
        // На платформах без десктопного UI режим всегда PRO.
        if (!isDesktopUiModeSupported()) return UiMode.PRO

        // Если Simple режим скрыт — принудительно считаем, что текущий режим = PRO.
        // Это исключает "липание" старого сохранённого значения SIMPLE.
        if (!isSimpleModeUserVisible()) return UiMode.PRO

        val s = Settings()
        // Only an exact "PRO" string gives PRO; a missing or unrecognised stored value falls back
        // to SIMPLE.
        return if (s.getString(KEY, UiMode.SIMPLE.name) == UiMode.PRO.name) UiMode.PRO else UiMode.SIMPLE
    }

    /**
     * With markUserChosen false the mode is saved but the user-chosen flag keeps its old value.
     */
    fun setMode(mode: UiMode, markUserChosen: Boolean = true) {
        if (!isDesktopUiModeSupported()) return
        // While Simple is hidden, a SIMPLE request is saved as PRO, so storage never holds a
        // hidden mode.
        val effective = if (!isSimpleModeUserVisible() && mode == UiMode.SIMPLE) UiMode.PRO else mode
        val s = Settings()
        s.putString(KEY, effective.name)
        if (markUserChosen) {
            s.putBoolean(KEY_USER_CHOSEN, true)
        }
    }

    fun hasUserChosenMode(): Boolean {
        if (!isDesktopUiModeSupported()) return false
        return Settings().getBoolean(KEY_USER_CHOSEN, false)
    }

    /**
     * Clearing the flag makes hasUserChosenMode() false until setMode is called with
     * markUserChosen.
     */
    fun resetUserChoice(defaultMode: UiMode = if (isSimpleModeUserVisible()) UiMode.SIMPLE else UiMode.PRO) {
        if (!isDesktopUiModeSupported()) return
        val s = Settings()
        s.putString(KEY, defaultMode.name)
        s.putBoolean(KEY_USER_CHOSEN, false)
    }
}
