package com.garvimex

import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceType
import com.garvimex.reports.DerivedHygroConfig

/**
 * Online monitoring chart channel settings: as on the charts screen
 * ([buildChartsChannelSettingsForCharts]), but the temperature and humidity channels that
 * derived channels are computed from are labelled [onlineTempLabel] and [onlineRhLabel]. The channel name on
 * the chart ([ChannelChartSettings.plotChannelName]) and the color key stay the same.
 */
fun buildOnlineChannelChartSettings(
    deviceType: DeviceType,
    derived: DerivedHygroConfig?,
    showAh: Boolean,
    showDewPoint: Boolean,
    lang: AppLanguage,
    onlineTempLabel: String,
    onlineRhLabel: String,
    ahLabel: String,
    tdLabel: String,
): List<ChannelChartSettings> {
    val settings = buildChartsChannelSettingsForCharts(
        deviceType = deviceType,
        derivedConfig = derived,
        showDerivedAh = showAh,
        showDerivedDew = showDewPoint,
        appLang = lang,
        ahAbsLabel = ahLabel,
        tdLabel = tdLabel,
    )
    if (derived == null) return settings
    return settings.map { s ->
        val label = when (s.deviceRawChannelIndex) {
            derived.tempRawIdx -> onlineTempLabel
            derived.rhRawIdx -> onlineRhLabel
            else -> null
        }
        if (label == null) {
            s
        } else {
            ChannelChartSettings(
                color = s.color,
                name = label,
                unit = s.unit,
                deviceRawChannelIndex = s.deviceRawChannelIndex,
                dataSeriesIndex = s.dataSeriesIndex,
                plotChannelName = s.plotChannelName,
                colorKey = s.colorKey,
            )
        }
    }
}
