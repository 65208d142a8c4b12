/*
 * Renders four labeled text fields (document, object, organization and executor) stacked in one
 * full-width inner container, with 8dp spacers between them. Each field shows the value passed in
 * and hands that field's own callback to LabeledField, so the caller holds all four strings.
 */
package com.garvimex.ui.report

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.InnerContainer
import com.garvimex.theme.LabeledField

@Composable
fun ReportMetadataIdentityFields(
    isDark: Boolean,
    docName: String,
    onDocName: (String) -> Unit,
    objName: String,
    onObjName: (String) -> Unit,
    orgName: String,
    onOrgName: (String) -> Unit,
    executor: String,
    onExecutor: (String) -> Unit,
    docLabel: String? = null,
    objLabel: String? = null,
    orgLabel: String? = null,
    executorLabel: String? = null,
    docPlaceholder: String? = "",
    objPlaceholder: String? = "",
    orgPlaceholder: String? = "",
    executorPlaceholder: String? = "",
) {
    // A label left null falls back to the translated default for its key, so callers only pass
    // labels they want to override.
    val docL = docLabel ?: t(TrKey.REPORT_DOC_TITLE)
    val objL = objLabel ?: t(TrKey.REPORT_OBJECT)
    val orgL = orgLabel ?: t(TrKey.REPORT_ORGANIZATION)
    val execL = executorLabel ?: t(TrKey.REPORT_EXECUTOR)

    // The order of the calls sets the on-screen order, and each spacer sits only between two
    // fields, not after the last one.
    InnerContainer(isDark, Modifier.fillMaxWidth()) {
        // Placeholders are passed straight through, so a null from the caller reaches LabeledField
        // unchanged.
        LabeledField(docL, docName, onDocName, isDark, placeholder = docPlaceholder)
        Spacer(Modifier.height(8.dp))
        LabeledField(objL, objName, onObjName, isDark, placeholder = objPlaceholder)
        Spacer(Modifier.height(8.dp))
        LabeledField(orgL, orgName, onOrgName, isDark, placeholder = orgPlaceholder)
        Spacer(Modifier.height(8.dp))
        LabeledField(execL, executor, onExecutor, isDark, placeholder = executorPlaceholder)
    }
}
