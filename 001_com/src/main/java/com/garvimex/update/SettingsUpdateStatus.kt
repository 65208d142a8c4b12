/*
 * Only Available carries data, the found version, and only Error carries a message; the other four
 * states are singletons, so a when can cover all six exhaustively.
 */
package com.garvimex.update

/** Статус проверки обновлений для экрана настроек. */
sealed class SettingsUpdateStatus {
    data object Idle : SettingsUpdateStatus()

    data object Checking : SettingsUpdateStatus()

    data object Offline : SettingsUpdateStatus()

    data object UpToDate : SettingsUpdateStatus()

    data class Available(
        val versionSemver: String,
    ) : SettingsUpdateStatus()

    data class Error(
        val message: String,
    ) : SettingsUpdateStatus()
}
