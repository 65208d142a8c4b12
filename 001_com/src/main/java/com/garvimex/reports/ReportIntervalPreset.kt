package com.garvimex.reports

/**
 * Быстрый выбор интервала отчёта относительно доступного периода записи. Конец интервала всегда
 * совпадает с концом записи; id хранится в шаблоне (intervalPreset), "custom" — ручной интервал.
 */
enum class ReportIntervalPreset(val id: String, private val windowSec: Long?) {
    Whole("whole", null),
    LastHour("last1h", 3_600L),
    Last3Hours("last3h", 3 * 3_600L),
    Last6Hours("last6h", 6 * 3_600L),
    ;

    /** Начало интервала, эпоха в секундах; окно не выходит за начало записи. */
    fun startEpoch(availableFrom: Long, availableTo: Long): Long =
        windowSec?.let { maxOf(availableFrom, availableTo - it) } ?: availableFrom

    companion object {
        fun byId(id: String?): ReportIntervalPreset? = entries.firstOrNull { it.id == id }

        /**
         * Пресет, которому соответствует интервал [from, to]; null — интервал ручной или не все
         * границы известны. При коротком периоде записи несколько пресетов совпадают — берётся
         * первый по списку.
         */
        fun detect(from: Long?, to: Long?, availableFrom: Long?, availableTo: Long?): ReportIntervalPreset? {
            if (from == null || to == null || availableFrom == null || availableTo == null) return null
            if (to != availableTo) return null
            return entries.firstOrNull { it.startEpoch(availableFrom, availableTo) == from }
        }
    }
}
