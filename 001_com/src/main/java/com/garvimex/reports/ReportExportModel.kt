package com.garvimex.reports

import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceType
import com.garvimex.device.data.DeviceData
import com.garvimex.device.isChannelNA

/** Computed export column: the value is computed from the full row (all device channels). */
internal class ReportExportDerivedColumn(
    val code: String,
    val title: String,
    val valueAt: (DataRow) -> Double,
)

/**
 * Shared data preparation for HTML, CSV and XLSX exports: the same choice of channels, thresholds and rows
 * as the PDF (generatePdfReport).
 *
 * rows are full rows (vals by raw channel index), channelRows are the same rows
 * projected onto the chosen channels in channels order; thresholds are raw thresholds by
 * local channel index.
 */
internal class ReportExportModel(val data: DeviceData, val settings: ReportSettings) {
    val deviceType: DeviceType = data.deviceType
    private val selectedPairs = reportVisibleChannelPairs(deviceType, settings.selectedChannelIndexes)
    val channels: List<DeviceChannel> = selectedPairs.map { it.second }
    val rawIndexes: List<Int> = selectedPairs.map { it.first }
    val channelFilters: List<ChannelFilter> = settings.channelFilters.inDeviceChannelOrder(deviceType)
    val rows: List<DataRow> = collectRows(data, settings)
    val channelRows: List<DataRow> = rows.map { row ->
        DataRow(row.sessionNo, row.time, rawIndexes.map { idx -> row.vals.getOrElse(idx) { Double.NaN } })
    }
    val thresholds: List<HazardThreshold> = rawIndexes.map { idx ->
        toRawHazardThreshold(channelFilters.getOrNull(idx), deviceType, idx)
    }

    /** Thresholds in display units, for charts. */
    val displayThresholds: List<HazardThreshold> = rawIndexes.map { idx ->
        toDisplayHazardThreshold(channelFilters.getOrNull(idx))
    }

    /** First session's recording period, s; 1 if no sessions. */
    val recordingIntervalSec: Int = data.sessions.firstOrNull()?.period ?: 1

    val derivedConfig: DerivedHygroConfig? = detectDerivedHygroConfigFromChannels(deviceType.channels)

    val dewPointNote: String? =
        if (settings.includeDerivedDewPoint && derivedConfig != null) {
            dewPointCalculationDescription(derivedConfig, settings.appLanguage)
        } else {
            null
        }

    val derivedColumns: List<ReportExportDerivedColumn> = buildList {
        val cfg = derivedConfig ?: return@buildList
        val titles = reportExportDerivedHygroColumnTitles(settings.appLanguage)
        fun hygroInputs(row: DataRow): Pair<Double, Double>? {
            val t = row.vals.getOrElse(cfg.tempRawIdx) { Double.NaN }
            val rh = row.vals.getOrElse(cfg.rhRawIdx) { Double.NaN }
            if (!t.isFinite() || !rh.isFinite() || isChannelNA(t, deviceType) || isChannelNA(rh, deviceType)) return null
            return t to rh
        }
        if (settings.includeDerivedDewPoint) {
            add(
                ReportExportDerivedColumn("Td", titles.first) { row ->
                    val inputs = hygroInputs(row)
                    val p = dewPointPressureHpaOrNull(cfg) { idx -> row.vals.getOrElse(idx) { Double.NaN } }
                    if (inputs == null || p == null) Double.NaN else calcDewPointC(inputs.first, inputs.second, p)
                },
            )
        }
        if (settings.includeDerivedAbsoluteHumidity) {
            add(
                ReportExportDerivedColumn("AH", titles.second) { row ->
                    val inputs = hygroInputs(row)
                    if (inputs == null) Double.NaN else calcAbsoluteHumidityGm3(inputs.first, inputs.second)
                },
            )
        }
    }

    val statistics: ReportStatistics by lazy {
        StatisticsCalculator.compute(
            channelRows,
            channels,
            recordingIntervalSec,
            thresholds,
            settings.device?.config?.hasHazard == true,
            settings.device,
        )
    }

    /** Full rows where at least one chosen channel breaks a threshold. */
    val violationRows: List<DataRow> by lazy { filterReportViolationRows(rows, thresholds, rawIndexes) }

    fun channelTitle(localIdx: Int): String =
        reportExportChannelColumnTitle(channels[localIdx], rawIndexes[localIdx], deviceType, settings.appLanguage)
}
