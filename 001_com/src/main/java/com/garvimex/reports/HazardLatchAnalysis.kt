package com.garvimex.reports

/** Итог анализа запирания. */
internal data class HazardLatchAnalysis(
    val latchLo: Boolean,
    val latchHi: Boolean,
    val lastSessionIndex: Int,
    val lastSessionCatalogNumber: Int,
    val totalViolationPoints: Int,
    val totalViolationSec: Long,
    val archiveShowsViolations: Boolean,
    /** Запирание (Lo или Hi) есть, а в архиве нет нарушений. */
    val latchWithoutArchiveViolations: Boolean,
)
