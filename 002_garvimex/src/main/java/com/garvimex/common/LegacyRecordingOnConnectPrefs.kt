/*
 * Persists the chosen LegacyRecordingOnConnectAction in Settings under its enum name. It also
 * exposes a revision counter that rises on every setAction, so observers know to call action()
 * again. saveAndOffInFlight is the shared flag that stops an automatic save-and-off from being
 * started while one is still running.
 */
package com.garvimex.common

import com.russhwolf.settings.Settings
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object LegacyRecordingOnConnectPrefs {
    private const val KEY = "connect.legacyRecordingOnConnect"

    /** Set while an automatic save-and-off is in progress, so it is not started twice. */
    internal val saveAndOffInFlight = AtomicBoolean(false)

    private val _changeRevision = MutableStateFlow(0)
    val changeRevision: StateFlow<Int> = _changeRevision.asStateFlow()

    fun action(): LegacyRecordingOnConnectAction {
        // Any missing or unrecognised stored string falls back to Ask. For example, a value saved
        // under a since-renamed constant reads back as Ask, which makes shouldShowDialog return
        // true.
        val name = Settings().getString(KEY, LegacyRecordingOnConnectAction.Ask.name)
        return when (name) {
            LegacyRecordingOnConnectAction.ContinueRecording.name -> LegacyRecordingOnConnectAction.ContinueRecording
            LegacyRecordingOnConnectAction.SaveAndOff.name -> LegacyRecordingOnConnectAction.SaveAndOff
            else -> LegacyRecordingOnConnectAction.Ask
        }
    }

    fun setAction(action: LegacyRecordingOnConnectAction) {
        Settings().putString(KEY, action.name)
        // Incrementing ensures that StateFlow emits even when the same action is stored again,
        // because equal values would not be emitted.
        _changeRevision.value += 1
    }

    /**
     * Returns true only when a connect/setup popup should be shown.
     */
    fun shouldShowDialog(): Boolean = action() == LegacyRecordingOnConnectAction.Ask
}
