package com.garvimex.reports

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.audit.defaultAuditOperator
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceType
import com.garvimex.device.displayChannelUnit

/** Report author: the entered name trimmed; if empty, the OS account. */
fun resolveReportExecutor(executor: String): String =
    executor.trim().ifEmpty { defaultAuditOperator() }

/**
 * Channel column header in exports: "name, unit"; temperature and relative
 * humidity get the quantity name first, e.g. "Temperature T, °C". A channel without a unit is
 * just the name.
 */
fun reportExportChannelColumnTitle(
    ch: DeviceChannel,
    rawChannelIndex: Int,
    deviceType: DeviceType,
    lang: AppLanguage,
): String {
    val quantity = when (ch.chType) {
        DeviceChannel.Type.TEMPERATURE -> I18n.string(lang, TrKey.REPORT_EXPORT_CH_TEMPERATURE)
        DeviceChannel.Type.WETNESS -> I18n.string(lang, TrKey.REPORT_EXPORT_CH_RH)
        else -> null
    }
    val name = if (quantity == null) ch.chName else "$quantity ${ch.chName}"
    return withUnit(name, displayChannelUnit(deviceType, rawChannelIndex, lang))
}

/** Short channel header for narrow PDF table columns: "name, unit". */
fun reportExportPdfCompactChannelHeader(
    ch: DeviceChannel,
    rawChannelIndex: Int,
    deviceType: DeviceType,
    lang: AppLanguage,
): String = withUnit(ch.chName, displayChannelUnit(deviceType, rawChannelIndex, lang))

/** Headers of computed series (dew point, absolute humidity) for charts and tables. */
fun reportExportDerivedHygroColumnTitles(lang: AppLanguage): Pair<String, String> =
    withUnit(I18n.string(lang, TrKey.REPORT_EXPORT_DERIVED_TD), "°C") to
        withUnit(I18n.string(lang, TrKey.REPORT_EXPORT_DERIVED_AH), absoluteHumidityUnit(lang))

/** Short headers of computed PDF table columns. */
fun reportExportPdfDerivedShortTitles(lang: AppLanguage): Pair<String, String> =
    withUnit(I18n.string(lang, TrKey.REPORT_EXPORT_DERIVED_TD_SHORT), "°C") to
        withUnit(I18n.string(lang, TrKey.REPORT_EXPORT_DERIVED_AH_SHORT), absoluteHumidityUnit(lang))

private fun absoluteHumidityUnit(lang: AppLanguage): String = if (lang == AppLanguage.EN) "g/m³" else "г/м³"

private fun withUnit(name: String, unit: String): String = if (unit.isBlank()) name else "$name, $unit"
