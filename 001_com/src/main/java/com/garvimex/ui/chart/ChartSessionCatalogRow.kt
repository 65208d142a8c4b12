package com.garvimex.ui.chart

import com.garvimex.device.data.SessionInfo

/** Session row in the chart's session catalog. */
internal data class ChartSessionCatalogRow(
    val catalogIndex: Int,
    val session: SessionInfo,
    val localIndex: Int,
    val hasMeasurements: Boolean,
)
