package com.garvimex.ui.report

/**
 * Report details from a template (`templates/report-requisites`): name is the template name, the rest are
 * document, object, organization and author fields. Stored as [com.garvimex.reports.ReportMetadataTemplate].
 */
data class ReportTemplate(
    val name: String,
    val docName: String,
    val objName: String,
    val orgName: String,
    val executor: String,
)
