/*
 * Keeps online monitoring state in private MutableStateFlows. Each one is exposed twice: as an
 * internal property that reads and writes the flow's value inside the module, and as a public
 * read-only StateFlow that observers collect, so every internal write reaches collectors. The poll
 * interval has no setter and changes only through setPollInterval. History is replaced with a new
 * list on each change rather than edited in place.
 */
package com.garvimex.hid.deviceops

import com.garvimex.hid.OnlineHistoryPoint
import com.garvimex.hid.OnlineMonitoringPhase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Owns online recording state: monitoring flags, owner, poll interval and history,
 * exposed as [StateFlow]s.
 */
class OnlineDeviceOps {
    internal var monitoringEnabled: Boolean
        get() = _monitoringEnabled.value
        set(value) {
            _monitoringEnabled.value = value
        }
    internal var ownerHidPath: String?
        get() = _ownerHidPath.value
        set(value) {
            _ownerHidPath.value = value
        }
    internal val pollIntervalSec: Int
        get() = _pollIntervalSec.value
    internal var uiPaused: Boolean
        get() = _uiPaused.value
        set(value) {
            _uiPaused.value = value
        }
    /**
     * Unlike the properties around it, these three flags are plain fields with no backing flow, so
     * changing them emits nothing to observers.
     */
    var uiPausedWithDeviceOn: Boolean = false
    var lastStopSavedToDevice: Boolean = false
    var lastStopRequestedOff: Boolean = false
    internal var monitoringPhase: OnlineMonitoringPhase
        get() = _monitoringPhase.value
        set(value) {
            _monitoringPhase.value = value
        }
    internal var history: List<OnlineHistoryPoint>
        get() = _history.value
        set(value) {
            _history.value = value
        }
    internal var historyHydrating: Boolean
        get() = _historyHydrating.value
        set(value) {
            _historyHydrating.value = value
        }
    val onlineUiPaused: StateFlow<Boolean>
        get() = _uiPaused
    val onlineMonitoringPhase: StateFlow<OnlineMonitoringPhase>
        get() = _monitoringPhase
    val onlineMonitoringEnabled: StateFlow<Boolean>
        get() = _monitoringEnabled
    val onlineMonitoringOwnerHidPath: StateFlow<String?>
        get() = _ownerHidPath
    val onlinePollIntervalSec: StateFlow<Int>
        get() = _pollIntervalSec
    val onlineHistory: StateFlow<List<OnlineHistoryPoint>>
        get() = _history
    val onlineHistoryHydrating: StateFlow<Boolean>
        get() = _historyHydrating

    private val _uiPaused = MutableStateFlow(false)
    private val _monitoringPhase = MutableStateFlow(OnlineMonitoringPhase.Idle)
    private val _monitoringEnabled = MutableStateFlow(false)
    private val _ownerHidPath = MutableStateFlow<String?>(null)
    private val _pollIntervalSec = MutableStateFlow(1)
    private val _history = MutableStateFlow<List<OnlineHistoryPoint>>(emptyList())
    private val _historyHydrating = MutableStateFlow(false)

    fun setPollInterval(seconds: Int) {
        // Clamps out-of-range input, so 0 becomes 1 and 90 becomes 60.
        _pollIntervalSec.value = seconds.coerceIn(1, 60)
    }

    /** Clears history and resets the hydrating and pause state. */
    fun clearHistory() {
        _history.value = emptyList()
        _historyHydrating.value = false
        uiPausedWithDeviceOn = false
        lastStopSavedToDevice = false
        _uiPaused.value = false
    }

    fun appendHistoryPoint(values: DoubleArray, lastNum: Long, maxPoints: Int) {
        // Samples with a lastNum of zero or below are ignored.
        if (lastNum <= 0) return
        val prev = _history.value
        // Only the newest point is compared, so a repeated poll of the same sample adds nothing.
        if (prev.isNotEmpty() && prev.last().lastNum == lastNum) return
        // When the list is at capacity, the oldest point is dropped before appending. For example,
        // with maxPoints 3 and three points, two are kept and the new one makes three.
        val clipped = if (prev.size >= maxPoints) prev.drop(1) else prev
        // The next index continues past the largest index left, not the list size. With indices 0,
        // 1 and 2, dropping 0 gives 3 next, and an empty list starts at 0.
        val nextIndex = (clipped.maxOfOrNull { it.index } ?: -1) + 1
        // The array is copied so that a caller reusing its buffer cannot change stored points.
        _history.value = clipped + OnlineHistoryPoint(nextIndex, values.copyOf(), lastNum)
    }
}
