package com.garvimex.online.ui

import com.garvimex.ChannelChartSettings
import com.garvimex.buildChartsDeviceDataWithDerived
import com.garvimex.common.instantToDeviceEpochSeconds
import com.garvimex.device.Device
import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceType
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.device.displayChannelValue
import com.garvimex.device.isChannelNA
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.DerivedHygroConfig
import com.garvimex.reports.calcAbsoluteHumidityGm3
import com.garvimex.reports.calcDewPointC
import com.garvimex.reports.dewPointPressureHpaOrNull
import com.garvimex.reports.toDisplayHazardThreshold
import com.garvimex.reports.violatesHazard
import com.garvimex.theme.ChartChannelColors
import java.time.Instant

// Online screen channels (tiles, table, charts) and chart data from the live points.
// Channel order matches the chart channel settings: device channels in
// DeviceType.uiChannelEntries order, then absolute humidity and dew point if enabled.

/**
 * An online screen channel: a device channel ([rawIndex] is its raw index) or a derived channel
 * ([kind]; its [rawIndex] is -1).
 */
data class OnlineDisplayChannel(
    val name: String,
    val unit: String,
    val rawIndex: Int,
    val kind: Kind = Kind.DEVICE,
) {
    enum class Kind { DEVICE, ABSOLUTE_HUMIDITY, DEW_POINT }
}

/** Screen channels by the chart channel settings (see buildOnlineChannelChartSettings). */
fun onlineDisplayChannelsFromSettings(
    settings: List<ChannelChartSettings>,
    devType: DeviceType,
): List<OnlineDisplayChannel> = settings.map { s ->
    val kind = when (s.colorKey) {
        ChartChannelColors.DERIVED_AH_KEY -> OnlineDisplayChannel.Kind.ABSOLUTE_HUMIDITY
        ChartChannelColors.DERIVED_TD_KEY -> OnlineDisplayChannel.Kind.DEW_POINT
        else -> OnlineDisplayChannel.Kind.DEVICE
    }
    // A raw index outside the device's channels gives -1, so the channel shows no value.
    val raw = s.deviceRawChannelIndex
    OnlineDisplayChannel(
        name = s.name,
        unit = s.unit,
        rawIndex = if (kind == OnlineDisplayChannel.Kind.DEVICE && raw in devType.channels.indices) raw else -1,
        kind = kind,
    )
}

/**
 * Channel value in display units from one measure's values (raw indices). NaN means no value:
 * the channel was not measured, the sensor is off or the derived value is not computed.
 */
internal fun OnlineDisplayChannel.displayValueAt(
    values: DoubleArray,
    devType: DeviceType,
    derivedConfig: DerivedHygroConfig?,
): Double {
    if (kind == OnlineDisplayChannel.Kind.DEVICE) {
        val v = values.getOrNull(rawIndex) ?: return Double.NaN
        return displayChannelValue(v, devType, rawIndex)
    }
    val cfg = derivedConfig ?: return Double.NaN
    val tC = values.getOrNull(cfg.tempRawIdx) ?: Double.NaN
    val rh = values.getOrNull(cfg.rhRawIdx) ?: Double.NaN
    if (isChannelNA(tC, devType, cfg.tempRawIdx) || isChannelNA(rh, devType, cfg.rhRawIdx)) return Double.NaN
    return when (kind) {
        OnlineDisplayChannel.Kind.ABSOLUTE_HUMIDITY -> calcAbsoluteHumidityGm3(tC, rh)
        else -> {
            val pHpa = dewPointPressureHpaOrNull(cfg) { idx -> values.getOrNull(idx) ?: Double.NaN }
            if (pHpa == null) Double.NaN else calcDewPointC(tC, rh, pHpa)
        }
    }
}

/**
 * Chart data from the live points: one session, measure times are the points' receive times, period
 * is [pollIntervalSec]. Device channel series go by raw index, then the enabled derived
 * series (as in buildChartsDeviceDataWithDerived). Null when there are no points or the device type
 * has no multichannel measure layout.
 */
internal fun buildOnlineDeviceData(
    device: Device,
    livePoints: List<OnlineLivePoint>,
    pollIntervalSec: Int,
    onlineDisplayChannels: List<OnlineDisplayChannel>,
    derivedConfig: DerivedHygroConfig?,
): DeviceData? {
    val type = device.type
    val bytesPerMeasure = type.channelsNumber * 2
    if (livePoints.isEmpty() || bytesPerMeasure <= 0) return null
    val n = livePoints.size
    val session = SessionInfo(
        beginAddress = 0L,
        endAddress = n.toLong() * bytesPerMeasure - 1,
        startTime = instantToDeviceEpochSeconds(Instant.ofEpochMilli(livePoints.first().time)),
        deviceType = type,
        recordPeriod = pollIntervalSec.coerceAtLeast(1),
        measureWallEpochMillis = LongArray(n) { livePoints[it].time },
    )
    val perChannel = List(type.channels.size) { raw ->
        DoubleArray(n) { i -> livePoints[i].values.getOrNull(raw) ?: Double.NaN }
    }
    val data = DeviceData.onlineSnapshot(type, session, perChannel)
    return buildChartsDeviceDataWithDerived(
        data,
        derivedConfig,
        showDerivedAh = onlineDisplayChannels.any { it.kind == OnlineDisplayChannel.Kind.ABSOLUTE_HUMIDITY },
        showDerivedDew = onlineDisplayChannels.any { it.kind == OnlineDisplayChannel.Kind.DEW_POINT },
    )
}

/** Whether the point breaks the thresholds of at least one channel; filters follow [uiEntries] order. */
private fun OnlineLivePoint.violates(
    uiEntries: List<Pair<Int, DeviceChannel>>,
    devType: DeviceType,
    channelFilters: List<ChannelFilter>,
): Boolean = uiEntries.withIndex().any { (i, entry) ->
    val raw = entry.first
    val v = values.getOrNull(raw) ?: return@any false
    violatesHazard(toDisplayHazardThreshold(channelFilters.getOrNull(i)), displayChannelValue(v, devType, raw))
}

/** Number of live points where at least one channel's threshold is broken. */
fun countLiveViolations(
    livePoints: List<OnlineLivePoint>,
    uiEntries: List<Pair<Int, DeviceChannel>>,
    devType: DeviceType,
    channelFilters: List<ChannelFilter>,
): Int = livePoints.count { it.violates(uiEntries, devType, channelFilters) }

/** Duration of violations, s: each violating point counts as one poll period. */
fun computeLiveViolationDurationSec(
    livePoints: List<OnlineLivePoint>,
    uiEntries: List<Pair<Int, DeviceChannel>>,
    devType: DeviceType,
    channelFilters: List<ChannelFilter>,
    pollIntervalSec: Int,
): Long = countLiveViolations(livePoints, uiEntries, devType, channelFilters).toLong() * pollIntervalSec
