package com.garvimex.hid.deviceops

import androidx.compose.runtime.internal.StabilityInferred
import com.garvimex.hid.OnlineHistoryPoint
import com.garvimex.hid.OnlineMonitoringPhase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * State of online monitoring: phase, owner, polling interval and value history.
 */
@StabilityInferred(parameters = 0)
class OnlineDeviceOps {

    private val _uiPaused = MutableStateFlow(false)

    /** If user pressed Stop while device was ON (we kept monitoring but paused UI). */
    var uiPausedWithDeviceOn: Boolean = false

    /** UI diagnostic: whether last Stop actually persisted OFF to the device. */
    var lastStopSavedToDevice: Boolean = false

    // ===== Diagnostics: result of the last Stop actions =====
    /** Diagnostic flag: whether the last Stop performed an actual OFF request to the device. */
    var lastStopRequestedOff: Boolean = false

    private val _monitoringPhase = MutableStateFlow(OnlineMonitoringPhase.Idle)
    val onlineMonitoringPhase: StateFlow<OnlineMonitoringPhase> = _monitoringPhase

    /** Whether online monitoring is enabled. */
    private val _monitoringEnabled = MutableStateFlow(false)
    val onlineMonitoringEnabled: StateFlow<Boolean> = _monitoringEnabled

    /**
     * HID path of the device that currently "owns" online monitoring.
     */
    private val _ownerHidPath = MutableStateFlow<String?>(null)
    val onlineMonitoringOwnerHidPath: StateFlow<String?> = _ownerHidPath

    /** Polling interval, seconds (1..60). */
    private val _pollIntervalSec = MutableStateFlow(1)
    val onlinePollIntervalSec: StateFlow<Int> = _pollIntervalSec

    private val _history = MutableStateFlow<List<OnlineHistoryPoint>>(emptyList())
    val onlineHistory: StateFlow<List<OnlineHistoryPoint>> = _history

    /** True while the history is being hydrated. */
    private val _historyHydrating = MutableStateFlow(false)
    val onlineHistoryHydrating: StateFlow<Boolean> = _historyHydrating

    internal var monitoringEnabled: Boolean
        get() = _monitoringEnabled.value
        set(v) { _monitoringEnabled.value = v }

    internal var ownerHidPath: String?
        get() = _ownerHidPath.value
        set(v) { _ownerHidPath.value = v }

    internal val pollIntervalSec: Int
        get() = _pollIntervalSec.value

    internal var history: List<OnlineHistoryPoint>
        get() = _history.value
        set(v) { _history.value = v }

    internal var historyHydrating: Boolean
        get() = _historyHydrating.value
        set(v) { _historyHydrating.value = v }

    internal var monitoringPhase: OnlineMonitoringPhase
        get() = _monitoringPhase.value
        set(v) { _monitoringPhase.value = v }

    internal var uiPaused: Boolean
        get() = _uiPaused.value
        set(v) { _uiPaused.value = v }

    val onlineUiPaused: StateFlow<Boolean> = _uiPaused

    fun setPollInterval(seconds: Int) {
        // Clamped to 1..60, so 0 becomes 1 and 90 becomes 60.
        _pollIntervalSec.value = seconds.coerceIn(1, 60)
    }

    /**
     * Also clears the pause flags, but leaves the phase, the owner and the enabled state
     * unchanged.
     */
    fun clearHistory() {
        _history.value = emptyList()
        historyHydrating = false
        uiPausedWithDeviceOn = false
        lastStopSavedToDevice = false
        uiPaused = false
    }

    fun appendHistoryPoint(values: DoubleArray, lastNum: Long, maxPoints: Int) {
        // Non-positive numbers are ignored. A repeat of the newest lastNum is dropped, so polling
        // the same record twice adds one point.
        if (lastNum <= 0) return
        val prev = _history.value
        if (prev.isNotEmpty() && prev.last().lastNum == lastNum) return

        // At capacity the oldest point is dropped. Indices keep rising, so with maxPoints 5 and
        // indices 5..9 the next index is 10.
        val nextList = if (prev.size >= maxPoints) prev.drop(1) else prev
        val nextIndex = (nextList.maxOfOrNull { it.index } ?: -1) + 1

        _history.value = nextList + OnlineHistoryPoint(
            index = nextIndex,
            values = values.copyOf(),
            lastNum = lastNum
        )
    }
}
