/*
 * Draws four stacked labeled text fields (document, object, organization, executor) inside one
 * InnerContainer. The fields are fully controlled: each shows the value passed in and sends every
 * edit to its callback, keeping no state of its own. A label falls back to a translated default
 * only when it is null, and placeholders default to empty.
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
internal fun ReportMetadataIdentityFields(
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
    docPlaceholder: String = "",
    objPlaceholder: String = "",
    orgPlaceholder: String = "",
    executorPlaceholder: String = "",
) {
    // Because `?:` replaces only null, passing an empty string gives a blank label rather than the
    // translated default.
    val lDoc = docLabel ?: t(TrKey.REPORT_DOC_TITLE)
    val lObj = objLabel ?: t(TrKey.REPORT_OBJECT)
    val lOrg = orgLabel ?: t(TrKey.REPORT_ORGANIZATION)
    val lEx = executorLabel ?: t(TrKey.REPORT_EXECUTOR)
    InnerContainer(isDark, Modifier.fillMaxWidth()) {
        LabeledField(lDoc, docName, onDocName, isDark, placeholder = docPlaceholder)
        // The 8.dp spacers sit only between fields, so there is no trailing gap after the executor
        // field.
        Spacer(Modifier.height(8.dp))
        LabeledField(lObj, objName, onObjName, isDark, placeholder = objPlaceholder)
        Spacer(Modifier.height(8.dp))
        LabeledField(lOrg, orgName, onOrgName, isDark, placeholder = orgPlaceholder)
        Spacer(Modifier.height(8.dp))
        LabeledField(lEx, executor, onExecutor, isDark, placeholder = executorPlaceholder)
    }
}
