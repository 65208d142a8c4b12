package com.garvimex

import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceType
import com.garvimex.device.data.DeviceData
import com.garvimex.device.displayChannelUnit
import com.garvimex.device.isChannelNA
import com.garvimex.reports.DerivedHygroConfig
import com.garvimex.reports.calcAbsoluteHumidityGm3
import com.garvimex.reports.calcDewPointC
import com.garvimex.reports.dewPointPressureHpaOrNull
import com.garvimex.theme.ChartChannelColors

// Chart data and channel settings with derived channels: absolute humidity and dew
// point are computed from the temperature and humidity channels ([DerivedHygroConfig]) and added after
// the device series, absolute humidity first, then dew point.

/** Number of device series; derived series follow them. */
private fun deviceSeriesCount(deviceType: DeviceType): Int =
    maxOf(deviceType.channels.size, (deviceType.uiChannelEntries().maxOfOrNull { it.first } ?: -1) + 1)

/**
 * Chart data: [data] with absolute humidity and dew point series if they are enabled and
 * the derived values can be computed. Without a config or enabled channels, [data] itself.
 */
fun buildChartsDeviceDataWithDerived(
    data: DeviceData,
    derivedConfig: DerivedHygroConfig?,
    showDerivedAh: Boolean,
    showDerivedDew: Boolean,
): DeviceData {
    val cfg = derivedConfig ?: return data
    if (!showDerivedAh && !showDerivedDew) return data
    val base = deviceSeriesCount(data.deviceType)
    val devType = data.deviceType
    val newMap = data.data.mapValues { (_, rows) ->
        val t = rows.getOrNull(cfg.tempRawIdx)
        val rh = rows.getOrNull(cfg.rhRawIdx)
        val n = rows.firstOrNull()?.size ?: 0
        // Device series keep their indexes; a missing series is stored empty so the derived
        // series always start at the same index.
        val out = ArrayList<DoubleArray>(base + 2)
        for (i in 0 until base) out.add(rows.getOrNull(i) ?: DoubleArray(0))
        fun derived(calc: (Int, Double, Double) -> Double): DoubleArray = DoubleArray(n) { j ->
            val tv = t?.getOrNull(j) ?: Double.NaN
            val rv = rh?.getOrNull(j) ?: Double.NaN
            if (isChannelNA(tv, devType, cfg.tempRawIdx) || isChannelNA(rv, devType, cfg.rhRawIdx)) {
                Double.NaN
            } else {
                calc(j, tv, rv)
            }
        }
        if (showDerivedAh) {
            out.add(derived { _, tv, rv -> calcAbsoluteHumidityGm3(tv, rv) })
        }
        if (showDerivedDew) {
            out.add(derived { j, tv, rv ->
                // Without a pressure the dew point is left out (NaN), as in the data table.
                val pHpa = dewPointPressureHpaOrNull(cfg) { rawIdx -> rows.getOrNull(rawIdx)?.getOrNull(j) ?: Double.NaN }
                if (pHpa == null) Double.NaN else calcDewPointC(tv, rv, pHpa)
            })
        }
        out
    }
    return data.withDataMap(newMap)
}

/**
 * Chart channel settings: device channels in [DeviceType.uiChannelEntries] order, then
 * enabled derived channels labelled [ahAbsLabel] and [tdLabel]. Series indices match
 * [buildChartsDeviceDataWithDerived] with the same flags.
 */
fun buildChartsChannelSettingsForCharts(
    deviceType: DeviceType,
    derivedConfig: DerivedHygroConfig?,
    showDerivedAh: Boolean,
    showDerivedDew: Boolean,
    appLang: AppLanguage,
    ahAbsLabel: String,
    tdLabel: String,
): List<ChannelChartSettings> {
    val entries = deviceType.uiChannelEntries()
    val settings = entries.mapIndexed { i, (raw, ch) ->
        ChannelChartSettings(
            color = ChartChannelColors.resolveForChannel(raw, ch.chType, i, ch.chName),
            name = ch.chName,
            unit = displayChannelUnit(deviceType, raw, appLang),
            deviceRawChannelIndex = raw,
            dataSeriesIndex = raw,
            plotChannelName = ch.chName,
        )
    }.toMutableList()
    if (derivedConfig == null) return settings
    var next = deviceSeriesCount(deviceType)
    if (showDerivedAh) {
        settings.add(
            ChannelChartSettings(
                color = ChartChannelColors.resolve(ChartChannelColors.DERIVED_AH_KEY, null, 0, "ah", ahAbsLabel),
                name = ahAbsLabel,
                unit = if (appLang == AppLanguage.EN) "g/m³" else "г/м³",
                deviceRawChannelIndex = -1,
                dataSeriesIndex = next++,
                plotChannelName = ahAbsLabel,
                colorKey = ChartChannelColors.DERIVED_AH_KEY,
            )
        )
    }
    if (showDerivedDew) {
        settings.add(
            ChannelChartSettings(
                color = ChartChannelColors.resolve(ChartChannelColors.DERIVED_TD_KEY, null, 0, "td", tdLabel),
                name = tdLabel,
                unit = "°C",
                deviceRawChannelIndex = -1,
                dataSeriesIndex = next,
                plotChannelName = tdLabel,
                colorKey = ChartChannelColors.DERIVED_TD_KEY,
            )
        )
    }
    return settings
}
