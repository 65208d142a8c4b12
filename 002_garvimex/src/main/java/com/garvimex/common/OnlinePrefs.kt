/*
 * Stores the hydrate-on-start flag in Settings and increments a StateFlow revision after each
 * write, so observers can re-read the flag.
 */
package com.garvimex.common

import com.russhwolf.settings.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object OnlinePrefs {
    private const val KEY_HYDRATE_SESSION = "online.hydrateSessionOnStart"

    private val _changeRevision = MutableStateFlow(0)
    val changeRevision: StateFlow<Int> = _changeRevision.asStateFlow()

    /**
     * A StateFlow skips equal values. A fresh number forces an emission even when
     * setHydrateSessionOnStart writes the same flag twice.
     */
    private fun bump() { _changeRevision.value += 1 }

    /** Whether the session should be hydrated on start; defaults to false. */
    fun hydrateSessionOnStart(): Boolean =
        Settings().getBoolean(KEY_HYDRATE_SESSION, false)

    fun setHydrateSessionOnStart(enabled: Boolean) {
        Settings().putBoolean(KEY_HYDRATE_SESSION, enabled)
        bump()
    }
}
