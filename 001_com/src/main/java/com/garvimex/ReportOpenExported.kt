package com.garvimex

import java.io.File

/**
 * Открывает только что сохранённый отчёт в приложении ОС по умолчанию. Ошибки не пробрасываются:
 * файл уже сохранён, и его путь показан на экране отчёта.
 */
fun tryOpenExportedReport(file: File) {
    if (!file.isFile) return
    runCatching { openDirectory(file.absolutePath) }
}
