package com.garvimex.reports

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.audit.defaultAuditOperator
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceType
import com.garvimex.device.displayChannelUnit

/** Исполнитель отчёта: введённое имя без пробелов по краям, пустое — учётная запись ОС. */
fun resolveReportExecutor(executor: String): String =
    executor.trim().ifEmpty { defaultAuditOperator() }

/**
 * Заголовок столбца канала в выгрузках: «имя, единица», для температуры и относительной
 * влажности — с названием величины впереди, например «Температура T, °C». Канал без единицы —
 * только имя.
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

/** Короткий заголовок канала для узких столбцов таблицы PDF: «имя, единица». */
fun reportExportPdfCompactChannelHeader(
    ch: DeviceChannel,
    rawChannelIndex: Int,
    deviceType: DeviceType,
    lang: AppLanguage,
): String = withUnit(ch.chName, displayChannelUnit(deviceType, rawChannelIndex, lang))

/** Заголовки расчётных рядов (точка росы, абсолютная влажность) для графиков и таблиц. */
fun reportExportDerivedHygroColumnTitles(lang: AppLanguage): Pair<String, String> =
    withUnit(I18n.string(lang, TrKey.REPORT_EXPORT_DERIVED_TD), "°C") to
        withUnit(I18n.string(lang, TrKey.REPORT_EXPORT_DERIVED_AH), absoluteHumidityUnit(lang))

/** Короткие заголовки расчётных столбцов таблицы PDF. */
fun reportExportPdfDerivedShortTitles(lang: AppLanguage): Pair<String, String> =
    withUnit(I18n.string(lang, TrKey.REPORT_EXPORT_DERIVED_TD_SHORT), "°C") to
        withUnit(I18n.string(lang, TrKey.REPORT_EXPORT_DERIVED_AH_SHORT), absoluteHumidityUnit(lang))

private fun absoluteHumidityUnit(lang: AppLanguage): String = if (lang == AppLanguage.EN) "g/m³" else "г/м³"

private fun withUnit(name: String, unit: String): String = if (unit.isBlank()) name else "$name, $unit"
