package com.garvimex.online.ui.export

import androidx.compose.runtime.Composable
import com.garvimex.TrKey
import com.garvimex.t

/**
 * Online monitoring report interval: the whole buffer, the buffer's last 1/3/6 hours or a manual
 * interval.
 */
enum class OnlineExportIntervalPreset {
    WHOLE_BUFFER,
    LAST_1H,
    LAST_3H,
    LAST_6H,
    CUSTOM,
}

/** Preset label in the interval menu. */
@Composable
internal fun OnlineExportIntervalPreset.label(): String = when (this) {
    OnlineExportIntervalPreset.WHOLE_BUFFER -> t(TrKey.REPORT_PERIOD_WHOLE)
    OnlineExportIntervalPreset.LAST_1H -> t(TrKey.ONLINE_EXPORT_INTERVAL_LAST_1H)
    OnlineExportIntervalPreset.LAST_3H -> t(TrKey.ONLINE_EXPORT_INTERVAL_LAST_3H)
    OnlineExportIntervalPreset.LAST_6H -> t(TrKey.ONLINE_EXPORT_INTERVAL_LAST_6H)
    OnlineExportIntervalPreset.CUSTOM -> t(TrKey.REPORT_PERIOD_CUSTOM)
}
