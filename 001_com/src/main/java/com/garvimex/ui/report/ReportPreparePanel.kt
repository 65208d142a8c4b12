package com.garvimex.ui.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.Strings
import com.garvimex.TrKey
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.ReportIntervalInput
import com.garvimex.reports.validateThresholdTexts
import com.garvimex.theme.AppCard

@Composable
fun ReportPreparePanel(
    isDark: Boolean,
    embeddedInSection: Boolean = false,
    compactExportButtons: Boolean = false,
    showExportSection: Boolean = true,
    docName: String,
    onDocName: (String) -> Unit,
    objName: String,
    onObjName: (String) -> Unit,
    orgName: String,
    onOrgName: (String) -> Unit,
    executor: String,
    onExecutor: (String) -> Unit,
    channels: List<Pair<String, String>>,
    channelFilters: List<ChannelFilter>,
    channelSelected: List<Boolean>,
    timeFilterEnabled: Boolean,
    onTimeFilterEnabled: (Boolean) -> Unit,
    timeFrom: String,
    onTimeFrom: (String) -> Unit,
    timeTo: String,
    onTimeTo: (String) -> Unit,
    availableTimeFrom: String,
    availableTimeTo: String,
    includeSummary: Boolean,
    onIncludeSummary: (Boolean) -> Unit,
    includeChart: Boolean,
    onIncludeChart: (Boolean) -> Unit,
    includeTable: Boolean,
    onIncludeTable: (Boolean) -> Unit,
    includeViolations: Boolean,
    onIncludeViolations: (Boolean) -> Unit,
    canShowDerivedHygro: Boolean,
    dewPointInfo: String,
    includeDerivedDewPoint: Boolean,
    onIncludeDerivedDewPoint: (Boolean) -> Unit,
    includeDerivedAbsoluteHumidity: Boolean,
    onIncludeDerivedAbsoluteHumidity: (Boolean) -> Unit,
    selectedSessionCount: Int,
    totalSessionCount: Int,
    onPickSessions: () -> Unit,
    status: String,
    onGenerate: () -> Unit,
    onExportCsv: () -> Unit,
    onExportPdf: () -> Unit,
    onExportXls: () -> Unit,
    deviceHasHazard: Boolean = false,
    onApplyFiltersFromDevice: (() -> Unit)? = {},
    showMetadataTemplates: Boolean = true,
    onStatusMessage: ((String) -> Unit)? = { },
    exportSectionModifier: Modifier? = Modifier,
) {
    // With no channels nothing can be deselected; otherwise at least one of the listed channels must be on.
    val anyChannelSelected = channels.isEmpty() || channelSelected.take(channels.size).any { it }
    // One entry per channel, in channel order, where null means there is nothing to report for it.
    // For example, with three channels and the second deselected, the list is [result, null,
    // result].
    val thresholdErrors = channels.mapIndexed { ch, (_, unit) ->
        val f = channelFilters.getOrNull(ch) ?: return@mapIndexed null
        if (!f.enabled) return@mapIndexed null
        // A missing selection flag counts as selected, so that channel's thresholds are still
        // checked. This differs from anyChannelSelected above, where a missing flag counts as off.
        if (!(channelSelected.getOrNull(ch) ?: true)) return@mapIndexed null
        // Threshold texts are checked against the channel's unit, and any non-null result blocks
        // export.
        validateThresholdTexts(f.minStr, f.maxStr, unit)
    }

    // Keyed on all four time strings, so the interval is rebuilt only when one of them changes,
    // not on every recomposition.
    val interval = remember(timeFrom, timeTo, availableTimeFrom, availableTimeTo) {
        ReportIntervalInput(
            timeFrom,
            timeTo,
            availableTimeFrom,
            availableTimeTo,
        )
    }
    // When the time filter is off, a bad or empty interval never blocks export.
    val intervalError = if (timeFilterEnabled) interval.error else null

    // Only one message is shown, checked in this order: channel selection first, then thresholds,
    // then the interval. Fixing one problem can reveal the next.
    val exportError: TrKey? = when {
        !anyChannelSelected -> TrKey.REPORT_NO_CHANNEL_SELECTED
        thresholdErrors.any { it != null } -> TrKey.REPORT_THRESHOLDS_INVALID
        intervalError != null -> intervalError
        else -> null
    }
    // Export is allowed exactly when no error was found. Both values go to ExportSection so the
    // buttons and the message stay in step.
    val canExport = exportError == null

    // The same body is used for both the embedded column and the standalone card, so a change here
    // affects both layouts.
    val panelBody: @Composable ColumnScope.() -> Unit = {
        if (showMetadataTemplates) {
                // ─── Шаблоны метаданных ───
                MetadataTemplatesRow(
                    currentDocName = docName,
                    currentObjName = objName,
                    currentOrgName = orgName,
                    currentExecutor = executor,
                    onApply = { t ->
                        onDocName(t.docName)
                        onObjName(t.objName)
                        onOrgName(t.orgName)
                        onExecutor(t.executor)
                    },
                    onSaveCurrent = { name ->
                        ReportTemplateStore.add(ReportTemplate(name, docName, objName, orgName, executor))
                    },
                    onStatus = { msg -> onStatusMessage?.invoke(msg) },
                )

                Spacer(Modifier.height(12.dp))
        }

        // ─── Метаданные отчёта ───
        ReportCollapsibleSection(
            headerText = Strings[TrKey.REPORT_COLLAPSE_META],
            contentPadding = 12.dp,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = docName, onValueChange = { onDocName(it) },
                    label = { Text(Strings[TrKey.REPORT_METADATA_DOC]) },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.bodySmall,
                )
                MetaField(Strings[TrKey.REPORT_METADATA_OBJ], objName, onObjName)
                MetaField(Strings[TrKey.REPORT_METADATA_ORG], orgName, onOrgName)
                MetaField(Strings[TrKey.REPORT_METADATA_EXEC], executor, onExecutor)
            }
        }

        Spacer(Modifier.height(4.dp))

        // ─── Сессии и диапазон данных ───
        ReportDataSection(
            channels = channels,
            channelFilters = channelFilters,
            channelSelected = channelSelected,
            timeFilterEnabled = timeFilterEnabled,
            onTimeFilterEnabled = onTimeFilterEnabled,
            timeFrom = timeFrom,
            onTimeFrom = onTimeFrom,
            timeTo = timeTo,
            onTimeTo = onTimeTo,
            availableTimeFrom = availableTimeFrom,
            availableTimeTo = availableTimeTo,
            selectedSessionCount = selectedSessionCount,
            totalSessionCount = totalSessionCount,
            onPickSessions = onPickSessions,
            embeddedInSection = embeddedInSection,
        )

        // ─── Содержимое ───
        ReportCollapsibleSection(
            headerText = Strings[TrKey.REPORT_COLLAPSE_CONTENT],
            contentPadding = 12.dp,
        ) {
            ReportContentSection(
                includeSummary = includeSummary, onIncludeSummary = onIncludeSummary,
                includeChart = includeChart, onIncludeChart = onIncludeChart,
                includeTable = includeTable, onIncludeTable = onIncludeTable,
                includeViolations = includeViolations, onIncludeViolations = onIncludeViolations,
                canShowDerivedHygro = canShowDerivedHygro,
                dewPointInfo = dewPointInfo,
                includeDerivedDewPoint = includeDerivedDewPoint, onIncludeDerivedDewPoint = onIncludeDerivedDewPoint,
                includeDerivedAbsoluteHumidity = includeDerivedAbsoluteHumidity, onIncludeDerivedAbsoluteHumidity = onIncludeDerivedAbsoluteHumidity,
                contentPadding = 0.dp,
            )
        }

        if (showExportSection) {
            // This spacer and the export block are added only when showExportSection is true. The
            // preceding sections are always shown.
            Spacer(Modifier.height(8.dp))

            ExportSection(
                modifier = exportSectionModifier,
                exportError = exportError,
                canExport = canExport,
                compactExportButtons = compactExportButtons,
                onGenerate = onGenerate,
                onExportPdf = onExportPdf,
                onExportXls = onExportXls,
                onExportCsv = onExportCsv,
            )
        }
    }

    // When embedded in a section, the body goes in a plain full-width column with no card around
    // it.
    if (embeddedInSection) {
        Column(modifier = Modifier.fillMaxWidth(), content = panelBody)
    } else {
        // When standalone, the body gets its own card, themed by isDark.
        AppCard(isDark, Modifier.fillMaxWidth()) {
            panelBody()
        }
    }
}
