package com.garvimex.ui.report

/**
 * Реквизиты отчёта из шаблона (`templates/report-requisites`): name — имя шаблона, остальное —
 * поля документа, объекта, организации и исполнителя. Хранится как [com.garvimex.reports.ReportMetadataTemplate].
 */
data class ReportTemplate(
    val name: String,
    val docName: String,
    val objName: String,
    val orgName: String,
    val executor: String,
)
