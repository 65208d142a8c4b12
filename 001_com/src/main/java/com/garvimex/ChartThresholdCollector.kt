/*
 * Passes each emitted list of hazard thresholds to the gateway's hazard component as the chart
 * violation thresholds.
 */
package com.garvimex

import com.garvimex.device.DeviceGateway
import com.garvimex.reports.HazardThreshold
import kotlinx.coroutines.flow.FlowCollector

class ChartThresholdCollector(private val manager: DeviceGateway) : FlowCollector<List<HazardThreshold>> {
    override suspend fun emit(thr: List<HazardThreshold>) {
        manager.hazard.setChartViolationThresholds(thr)
    }
}
