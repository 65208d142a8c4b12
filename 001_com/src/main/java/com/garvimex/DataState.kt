package com.garvimex

import com.garvimex.device.data.DeviceData

/**
 * Data screen state ([DataViewModel]): loaded data, session catalog rows (the first is
 * the header), loading flag, chosen session, search string and table page.
 */
data class DataState(
    val data: DeviceData? = null,
    val rows: List<DataRow> = emptyList(),
    val isLoading: Boolean = false,
    val selectedSessionIndex: Int = 0,
    val search: String = "",
    val page: Int = 0,
)
