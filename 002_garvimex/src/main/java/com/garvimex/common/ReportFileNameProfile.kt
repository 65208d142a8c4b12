package com.garvimex.common

/** Профили с раздельными шаблонами имени файла отчёта. */
enum class ReportFileNameProfile {
    /**
     * Each profile is read and written under its own settings key.
     */
    Manual,
    AutoSave,
    Ecl,
}
