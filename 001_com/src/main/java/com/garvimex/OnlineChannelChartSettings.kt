package com.garvimex

import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceType
import com.garvimex.reports.DerivedHygroConfig

/**
 * Настройки каналов графиков онлайн-мониторинга: как на экране графиков
 * ([buildChartsChannelSettingsForCharts]), но каналы температуры и влажности, по которым
 * считаются производные каналы, подписаны [onlineTempLabel] и [onlineRhLabel]. Имя канала на
 * графике ([ChannelChartSettings.plotChannelName]) и ключ цвета остаются прежними.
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
