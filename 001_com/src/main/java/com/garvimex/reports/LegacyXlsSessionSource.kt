/*
 * Pairs one session and its per-channel value arrays with a column index.
 */
package com.garvimex.reports

import com.garvimex.device.data.SessionInfo

internal data class LegacyXlsSessionSource(
    val columnIndex: Int,
    val sessionNo: Int,
    val session: SessionInfo,
    val channels: List<DoubleArray>,
)
