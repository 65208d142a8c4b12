package com.garvimex.reports

import com.garvimex.common.AppLanguage
import com.garvimex.device.Device

/**
 * Report build settings: details, filters and sections.
 *
 * channelFilters follow UI channel order (see inDeviceChannelOrder). An empty or null set of
 * channel and session indices means "all". As a data class the value works as a remember key.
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
    /** Raw device channel indices included in the report. */
    val selectedChannelIndexes: Set<Int>? = null,
    /** Session indices in DeviceData.sessions included in the report. */
    val selectedSessionIndexes: Set<Int>? = null,
    val device: Device? = null,
    val appLanguage: AppLanguage = AppLanguage.RU,
)
