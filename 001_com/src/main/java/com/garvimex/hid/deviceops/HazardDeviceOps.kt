package com.garvimex.hid.deviceops

import com.garvimex.reports.HazardThreshold
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Violation threshold state: thresholds for charts, the device latch alert and a request
 * for the violations tab in the report. Each assignment is seen by flow subscribers at once.
 */
class HazardDeviceOps {

    private val _chartViolationThresholds = MutableStateFlow<List<HazardThreshold>>(emptyList())
    val chartViolationThresholdsFlow: StateFlow<List<HazardThreshold>> = _chartViolationThresholds

    var chartViolationThresholds: List<HazardThreshold>
        get() = _chartViolationThresholds.value
        set(value) { _chartViolationThresholds.value = value }

    private val _pendingHazardLatchAlert = MutableStateFlow<HazardLatchOps.Alert?>(null)
    val pendingHazardLatchAlertFlow: StateFlow<HazardLatchOps.Alert?> = _pendingHazardLatchAlert

    var pendingHazardLatchAlert: HazardLatchOps.Alert?
        get() = _pendingHazardLatchAlert.value
        set(value) { _pendingHazardLatchAlert.value = value }

    /**
     * The last alert the user closed, kept without its text, so a later refresh of the same latch
     * does not raise it again.
     */
    var dismissedHazardLatchAlert: HazardLatchOps.Alert? = null

    private val _reportFocusViolationsTab = MutableStateFlow(false)
    val reportFocusViolationsTabFlow: StateFlow<Boolean> = _reportFocusViolationsTab

    var reportFocusViolationsTab: Boolean
        get() = _reportFocusViolationsTab.value
        set(value) { _reportFocusViolationsTab.value = value }
}
