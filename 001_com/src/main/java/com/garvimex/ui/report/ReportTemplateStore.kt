package com.garvimex.ui.report

import com.garvimex.reports.ReportMetadataTemplate
import java.io.File

/** Сохранение шаблонов реквизитов в `templates/report-requisites` через [ReportMetadataTemplate]. */
object ReportTemplateStore {

    /**
     * Сохраняет шаблон; файл с тем же именем перезаписывается. В имени файла запрещённые в путях
     * символы заменяются на «_», длина — до 64 символов; внутри шаблона имя остаётся как введено.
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
