package com.garvimex.reports

import com.garvimex.common.AppLanguage
import com.garvimex.device.Device

/**
 * Настройки построения отчёта: реквизиты, фильтры и разделы.
 *
 * channelFilters идут в порядке каналов UI (см. inDeviceChannelOrder). Пустой или null набор
 * индексов каналов и сеансов означает «все». Как data class значение годится ключом remember.
 */
data class ReportSettings(
    val docName: String = "",
    val objectName: String = "",
    val organization: String = "",
    val executor: String = "",
    val timeFilterEnabled: Boolean = false,
    val timeFrom: String = "",
    val timeTo: String = "",
    val channelFilters: List<ChannelFilter> = emptyList(),
    val includeSummary: Boolean = true,
    val includeChart: Boolean = true,
    val includeTable: Boolean = true,
    val includeViolations: Boolean = true,
    val includeDerivedDewPoint: Boolean = false,
    val includeDerivedAbsoluteHumidity: Boolean = false,
    /** Сырые индексы каналов прибора, попадающие в отчёт. */
    val selectedChannelIndexes: Set<Int>? = null,
    /** Индексы сеансов в DeviceData.sessions, попадающие в отчёт. */
    val selectedSessionIndexes: Set<Int>? = null,
    val device: Device? = null,
    val appLanguage: AppLanguage = AppLanguage.RU,
)
