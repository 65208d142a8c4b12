package com.garvimex.ui.report

import com.garvimex.reports.ReportMetadataTemplate
import java.io.File

/** Saves detail templates to `templates/report-requisites` via [ReportMetadataTemplate]. */
object ReportTemplateStore {

    /**
     * Saves a template; a file with the same name is overwritten. Characters not allowed in paths
     * become "_" in the file name, up to 64 characters; inside the template the name stays as typed.
     */
    fun add(template: ReportTemplate): File {
        val fileName = template.name.trim().replace(Regex("""[\\/:*?"<>|]"""), "_").take(64).ifEmpty {
            "report_${System.currentTimeMillis()}"
        }
        return ReportMetadataTemplate.save(
            ReportMetadataTemplate.fromFields(
                docName = template.docName,
                objectName = template.objName,
                organization = template.orgName,
                executor = template.executor,
                label = template.name.trim(),
            ),
            fileName,
        )
    }
}
