/*
 * Holds USB HID host state as five MutableStateFlows, each exposed as a read-only StateFlow for
 * observers, while module-internal setters change the values. The set* methods replace a whole
 * list or map. The update* methods build a new map with one key added or overwritten and assign
 * it. Snapshot getters read current values without collecting.
 * onlineMonitoringActiveForActiveDevice combines two caller flows with the active path into an
 * eagerly started StateFlow.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.DeviceStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Состояние списков/активности USB HID: наружу только read-only flow,
 * изменение — через internal setters.
 */
class UsbHostStateOps {
    /**
     * Known HID paths in the order passed to setPaths; empty until the first call.
     */
    private val _usbHidPaths = MutableStateFlow<List<String>>(emptyList())
    val usbHidPaths: StateFlow<List<String>> = _usbHidPaths

    private val _usbPathSerialHints = MutableStateFlow<Map<String, String>>(emptyMap())
    val usbPathSerialHints: StateFlow<Map<String, String>> = _usbPathSerialHints

    private val _usbPathStatuses = MutableStateFlow<Map<String, DeviceStatus>>(emptyMap())
    val usbPathStatuses: StateFlow<Map<String, DeviceStatus>> = _usbPathStatuses

    private val _usbPathSessionCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
    val usbPathSessionCounts: StateFlow<Map<String, Int>> = _usbPathSessionCounts

    /**
     * Null means no active path, which makes the monitoring-active flow false even when the owner
     * path is also null.
     */
    private val _activeUsbHidPath = MutableStateFlow<String?>(null)
    val activeUsbHidPath: StateFlow<String?> = _activeUsbHidPath

    // ─── Internal setters ───────────────────────

    internal fun setPaths(paths: List<String>) { _usbHidPaths.value = paths }
    internal fun setActivePath(path: String?) { _activeUsbHidPath.value = path }

    internal fun setHints(hints: Map<String, String>) { _usbPathSerialHints.value = hints }
    internal fun updateHint(path: String, label: String) {
        // Map plus pair returns a new map, so the StateFlow sees a changed value; an existing key
        // for the path is overwritten.
        _usbPathSerialHints.value = _usbPathSerialHints.value + (path to label)
    }
    internal fun setStatuses(statuses: Map<String, DeviceStatus>) { _usbPathStatuses.value = statuses }
    internal fun updateStatus(path: String, status: DeviceStatus) {
        _usbPathStatuses.value = _usbPathStatuses.value + (path to status)
    }
    internal fun setSessionCounts(counts: Map<String, Int>) { _usbPathSessionCounts.value = counts }
    internal fun updateSessionCount(path: String, count: Int) {
        // Negative counts are stored as zero, for example -2 becomes 0.
        _usbPathSessionCounts.value = _usbPathSessionCounts.value + (path to count.coerceAtLeast(0))
    }

    /** Snapshot текущих значений без подписки на flow. */
    internal fun pathSerialHints(): Map<String, String> = _usbPathSerialHints.value
    internal fun pathStatuses(): Map<String, DeviceStatus> = _usbPathStatuses.value
    internal fun pathSessionCounts(): Map<String, Int> = _usbPathSessionCounts.value

    /**
     * Reads the hint map at call time, so later hint updates do not change an already returned
     * label.
     */
    fun displayLabel(path: String): String = UsbPathStateOps.displayLabel(path, _usbPathSerialHints.value)

    /**
     * true только когда мониторинг включён, владелец задан (owner != null)
     * и он совпадает с активным USB HID путём.
     */
    fun onlineMonitoringActiveForActiveDevice(
        scope: CoroutineScope,
        monitoringEnabled: StateFlow<Boolean>,
        ownerHidPath: StateFlow<String?>
    ): StateFlow<Boolean> =
        combine(monitoringEnabled, ownerHidPath, _activeUsbHidPath) { enabled, owner, active ->
            enabled && owner != null && owner == active
        }.stateIn(scope, SharingStarted.Eagerly, false)
}
