package com.garvimex.reports

/** Колонка канала для парсинга старых .xls. */
internal data class LegacyXlsChannelColumn(val rawIndex: Int, val header: String)
