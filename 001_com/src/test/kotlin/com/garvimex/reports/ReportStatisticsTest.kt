package com.garvimex.reports

import com.garvimex.common.PressureHpaDisplayUnit
import com.garvimex.common.TemperatureDisplayUnit
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.common.instantToDeviceEpochSeconds
import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceType
import com.garvimex.device.adjust.DeviceAdjustNone
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.ui.report.computeReportStatistics
import com.garvimex.ui.report.computeViolations
import com.garvimex.ui.report.selectedRawChannelIndexes
import java.time.Instant
import kotlin.math.sqrt
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The Report screen's statistics and violations on known data. */
class ReportStatisticsTest {
    private val t0: Instant = Instant.parse("2024-05-01T00:00:00Z")

    @BeforeTest
    fun deviceUnits() {
        DisplayUnitsPrefs.setTemperatureUnit(TemperatureDisplayUnit.CELSIUS)
        DisplayUnitsPrefs.setPressureHpaUnit(PressureHpaDisplayUnit.HPA)
    }

    @Test
    fun channelStatisticsAndViolationTotals() {
        val t = DeviceChannel("T", DeviceChannel.Type.TEMPERATURE)
        val rh = DeviceChannel("RH", DeviceChannel.Type.WETNESS)
        val rows = listOf(20.0 to 40.0, 22.0 to 50.0, 24.0 to 60.0, Double.NaN to 70.0)
            .mapIndexed { i, (a, b) -> DataRow(1, t0.plusSeconds(60L * i), listOf(a, b)) }
        val thresholds = listOf(HazardThreshold(lo = 21.0, hi = 23.0), HazardThreshold(hi = 65.0))

        val stats = StatisticsCalculator.compute(rows, listOf(t, rh), 60, thresholds)
        val (ts, rs) = stats.channelStats

        assertEquals(listOf(3, 20.0, 24.0, 22.0), listOf(ts.count, ts.min, ts.max, ts.mean), "NaN is left out")
        assertEquals(sqrt(8.0 / 3), ts.stdDev, 1e-9)
        assertEquals(22.1434, ts.mkt!!, 1e-4)
        assertEquals(listOf(1, 1), listOf(ts.violationsLo, ts.violationsHi))
        assertEquals(listOf(60L, 60L), listOf(ts.vlDurationLo, ts.vlDurationHi))
        assertEquals(200.0 / 3, ts.violationPercent, 1e-9)
        assertNull(rs.mkt, "MKT only for temperature")
        assertEquals(listOf(4, 0, 1), listOf(rs.count, rs.violationsLo, rs.violationsHi))
        assertEquals(sqrt(125.0), rs.stdDev, 1e-9)

        assertTrue(shouldIncludeViolationSummaryRows(stats, thresholds))
        val summary = buildViolationSummaryRows(stats).toMap()
        assertEquals(listOf("1", "0"), summary["Нарушений (ниж.)"])
        assertEquals(listOf("0:02:00", "0:01:00"), summary["Время нарушений"])
        assertEquals(listOf("%.1f%%".format(66.7), "%.1f%%".format(25.0)), summary["% нарушений"])
    }

    @Test
    fun screenFiltersInUiOrderReachTheRightDeviceChannel() {
        // EClerk-M-RHTP shows T, RH, P (T_bmp, raw 2, is hidden): the P threshold typed in the third
        // UI slot belongs to raw channel 3.
        val type = DeviceType.ECLERK_M_WS
        val data = dataOf(type, listOf(20.0, 21.0, 22.0), listOf(50.0, 50.0, 50.0), listOf(25.0, 25.0, 25.0), listOf(1013.0, 995.0, 990.0))
        val uiFilters = listOf(ChannelFilter(), ChannelFilter(), ChannelFilter(enabled = true, minStr = "1000"))
        val uiRaw = type.uiChannelEntries().map { it.first }

        // As ReportScreen / ReportStatisticsView / ReportViolationsView build them.
        val filters = uiFilters.inDeviceChannelOrder(type)
        val pairs = reportVisibleChannelPairs(type, selectedRawChannelIndexes(listOf(true, true, true), uiRaw))
        val idxMap = pairs.map { it.first }
        val hazThr = idxMap.map { gi -> toRawHazardThreshold(filters.getOrNull(gi), type, gi) }
        val rows = collectRows(data, ReportSettings())

        val stats = computeReportStatistics(rows, pairs.map { it.second }, 60, hazThr, null, idxMap, type)
        assertEquals(listOf(0, 0, 2), stats.channelStats.map { it.violationsLo })
        assertEquals(2998.0 / 3, stats.channelStats[2].mean, 1e-9)
        assertEquals(listOf(995.0, 990.0), computeViolations(rows, hazThr, idxMap).map { it.vals[2] })
    }

    @Test
    fun openCircuitTemperatureIsLeftOutOfTheStatistics() {
        // EClerk-M-2PT reads above 200 °C when a probe is open.
        val type = DeviceType.ECLERK_M_2PT
        val rows = collectRows(dataOf(type, listOf(20.0, 250.0, 22.0), listOf(5.0, 6.0, 7.0)), ReportSettings())
        val stats = computeReportStatistics(rows, type.channels, 60, emptyList(), null, listOf(0, 1), type)
        assertEquals(listOf(2, 3), stats.channelStats.map { it.count })
        assertEquals(22.0, stats.channelStats[0].max)
    }

    /** One session of [type] with the given per-channel values, period 60 s. */
    private fun dataOf(type: DeviceType, vararg channels: List<Double>): DeviceData {
        val n = channels[0].size
        val session = SessionInfo(0, n * type.channelsNumber * 2L - 1, instantToDeviceEpochSeconds(t0), type, 60)
        val builder = DeviceData.Builder(DeviceAdjustNone(type, ByteArray(0)), listOf(session))
        builder.storeParsedSession(session, channels.map { it.toDoubleArray() }, n, n * type.channelsNumber * 2)
        return builder.build()
    }
}
