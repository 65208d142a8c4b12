package com.garvimex.hid.deviceops

import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.DeviceHazardCodec
import com.garvimex.device.data.DeviceData
import com.garvimex.reports.HazardThreshold
import kotlinx.coroutines.flow.StateFlow

/**
 * UI side of the hazard state: thresholds for charts, the latch alert and the report tab request.
 * All state lives in [HazardDeviceOps].
 */
internal class HazardUiFacade(
    private val ops: HazardDeviceOps,
) {
    val chartViolationThresholds: StateFlow<List<HazardThreshold>> = ops.chartViolationThresholdsFlow
    val pendingHazardLatchAlert: StateFlow<HazardLatchOps.Alert?> = ops.pendingHazardLatchAlertFlow
    val reportFocusViolationsTab: StateFlow<Boolean> = ops.reportFocusViolationsTabFlow

    fun setChartViolationThresholds(thresholds: List<HazardThreshold>) {
        ops.chartViolationThresholds = thresholds
    }

    fun dismissHazardLatchAlert() {
        ops.dismissedHazardLatchAlert = ops.pendingHazardLatchAlert?.copy(summaryText = null)
        ops.pendingHazardLatchAlert = null
    }

    fun requestReportViolationsTab() {
        ops.reportFocusViolationsTab = true
    }

    /** Returns whether the tab was requested, and clears the request. */
    fun consumeReportViolationsTabFocus(): Boolean {
        val requested = ops.reportFocusViolationsTab
        ops.reportFocusViolationsTab = false
        return requested
    }

    /**
     * Without a device or without thresholds in its config the chart thresholds are cleared.
     */
    fun syncViolationThresholdsFromDeviceConfig(device: Device?) {
        ops.chartViolationThresholds = device
            ?.takeIf { it.config.hasHazard }
            ?.let { DeviceHazardCodec.toUiHazardThresholds(it.config, it.type) }
            ?: emptyList()
    }

    /**
     * Rebuilds the alert text in [lang]. An alert for the latch the user already closed is not
     * raised again; a cleared latch drops the alert.
     */
    fun refreshHazardLatchAlert(device: Device?, data: DeviceData?, lang: AppLanguage) {
        val alert = HazardLatchOps.alertFor(device, data, lang)
        ops.pendingHazardLatchAlert =
            alert?.takeUnless { it.copy(summaryText = null) == ops.dismissedHazardLatchAlert }
    }
}
