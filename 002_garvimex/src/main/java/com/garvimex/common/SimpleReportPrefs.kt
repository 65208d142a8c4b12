/*
 * Persists four free-text report header fields under separate Settings keys, and each read returns
 * an empty string when its key is unset. hasAny() reports whether at least one field holds
 * non-whitespace text.
 */
package com.garvimex.common

import com.russhwolf.settings.Settings

object SimpleReportPrefs {
    private const val KEY_DOC = "simple.report.docName"
    private const val KEY_OBJ = "simple.report.objName"
    private const val KEY_ORG = "simple.report.orgName"
    private const val KEY_EXEC = "simple.report.executor"

    fun hasAny(): Boolean =
        docName().isNotBlank() ||
            objName().isNotBlank() ||
            orgName().isNotBlank() ||
            executor().isNotBlank()

    fun docName(): String = Settings().getString(KEY_DOC, "")
    fun objName(): String = Settings().getString(KEY_OBJ, "")
    fun orgName(): String = Settings().getString(KEY_ORG, "")
    fun executor(): String = Settings().getString(KEY_EXEC, "")

    /**
     * All four keys are written on every call, so passing an empty or blank string clears that
     * field, and hasAny() then ignores it.
     */
    fun save(docName: String, objName: String, orgName: String, executor: String) {
        Settings().putString(KEY_DOC, docName)
        Settings().putString(KEY_OBJ, objName)
        Settings().putString(KEY_ORG, orgName)
        Settings().putString(KEY_EXEC, executor)
    }
}
