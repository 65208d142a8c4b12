/*
 * Lays out the report-preparation form as a Compose column: a title, metadata templates, identity
 * fields, section toggles, channels, extra columns, threshold filters, sessions, time range and
 * export buttons. Every value and callback comes in as a parameter, and edits go back to the
 * caller only through those callbacks. The template toolbar gets two remembered lambdas. One
 * builds a template's filter snapshot from the current flags, channels and times; the other
 * applies a template back through the same callbacks, and both are rebuilt when any of their keys
 * change. The blocks are stacked in a fixed order with spacers, and the channel, extra-column and
 * export blocks appear only under their own conditions.
 */
package com.garvimex.ui.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.audit.defaultAuditOperator
import com.garvimex.reports.ReportIntervalInput
import com.garvimex.reports.ReportMetadataTemplate
import com.garvimex.theme.DS
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.HoverInfoIcon
import com.garvimex.theme.InnerContainer
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton

// Content of the ReportPreparePanel column: title, metadata, sections, channels, extra columns,
// threshold filters, sessions, time range and export. The section bodies for channels, filters
// and time range, and the template builders, are the helpers reportPreparePanelChannels,
// reportPreparePanelFilterSection, reportPreparePanelTimeSection,
// reportPreparePanelTemplateFilters and reportPreparePanelTemplateToggles.
@Composable
private fun ColumnScope.ReportPreparePanelBody(
    embeddedInSection: Boolean,
    isDark: Boolean,
    showMetadataTemplates: Boolean,
    docName: String,
    objName: String,
    orgName: String,
    executor: String,
    onDocName: (String) -> Unit,
    onObjName: (String) -> Unit,
    onOrgName: (String) -> Unit,
    onExecutor: (String) -> Unit,
    timeFilterEnabled: Boolean,
    timeFrom: String,
    timeTo: String,
    onTimeFilterEnabled: (Boolean) -> Unit,
    onTimeFrom: (String) -> Unit,
    onTimeTo: (String) -> Unit,
    onStatusMessage: (String) -> Unit,
    availableTimeFrom: String,
    availableTimeTo: String,
    includeSummary: Boolean,
    includeChart: Boolean,
    includeTable: Boolean,
    includeViolations: Boolean,
    includeDerivedDewPoint: Boolean,
    canShowDerivedHygro: Boolean,
    includeDerivedAbsoluteHumidity: Boolean,
    channels: List<ReportChannelMeta>,
    channelSelected: List<Boolean>,
    channelFilters: MutableList<ChannelThreshold?>,
    onIncludeSummary: (Boolean) -> Unit,
    onIncludeChart: (Boolean) -> Unit,
    onIncludeTable: (Boolean) -> Unit,
    onIncludeViolations: (Boolean) -> Unit,
    onIncludeDerivedDewPoint: (Boolean) -> Unit,
    onIncludeDerivedAbsoluteHumidity: (Boolean) -> Unit,
    intervalError: TrKey?,
    showExportSection: Boolean,
    exportSectionModifier: Modifier,
    anyChannelSelected: Boolean,
    dewPointInfo: String,
    deviceHasHazard: Boolean,
    onApplyFiltersFromDevice: () -> Unit,
    thresholdErrors: List<TrKey>,
    selectedSessionCount: Int,
    totalSessionCount: Int,
    onPickSessions: () -> Unit,
    interval: ReportIntervalInput,
    exportError: TrKey?,
    compactExportButtons: Boolean,
    onExportPdf: () -> Unit,
    canExport: Boolean,
    onGenerate: () -> Unit,
    onExportXls: () -> Unit,
    onExportCsv: () -> Unit
) {
        // The title is drawn only when the body stands alone; when embeddedInSection is true it is
        // skipped, and so is the divider above the export block further down.
        if (!embeddedInSection) {
            // In dark mode the text is plain white; otherwise it uses the design system's
            // light-theme primary text color, the same rule the checkbox labels below follow.
            Text(
                t(TrKey.REPORT_PREPARE_TITLE),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.5.sp,
                color = if (isDark) Color.White else DS.textPrimaryLight,
                modifier = Modifier.padding(bottom = 10.dp)
            )
        }
        // ── Metadata templates ──────────────────────────────────────────────
        if (showMetadataTemplates) ReportMetadataTemplateToolbar(
            isDark = isDark,
            docName = docName, objName = objName, orgName = orgName, executor = executor,
            onDocName = onDocName, onObjName = onObjName, onOrgName = onOrgName, onExecutor = onExecutor,
            timeFilterEnabled = timeFilterEnabled,
            timeFrom = timeFrom, timeTo = timeTo,
            onTimeFilterEnabled = onTimeFilterEnabled, onTimeFrom = onTimeFrom, onTimeTo = onTimeTo,
            statusMessage = onStatusMessage,
            currentConfig = remember(
                timeFilterEnabled, timeFrom, timeTo, availableTimeFrom, availableTimeTo,
                includeSummary, includeChart, includeTable, includeViolations,
                includeDerivedDewPoint, canShowDerivedHygro, includeDerivedAbsoluteHumidity,
                channels, channelSelected, channelFilters
            ) {
                { m: ReportMetadataTemplate -> reportPreparePanelTemplateFilters(
                    timeFilterEnabled, timeFrom, timeTo, availableTimeFrom, availableTimeTo,
                    includeSummary, includeChart, includeTable, includeViolations,
                    includeDerivedDewPoint, includeDerivedAbsoluteHumidity,
                    channels, channelSelected, channelFilters, canShowDerivedHygro, m) }
            },
            onApplyConfig = remember(
                onIncludeSummary, onIncludeChart, onIncludeTable, onIncludeViolations,
                canShowDerivedHygro, onIncludeDerivedDewPoint, onIncludeDerivedAbsoluteHumidity,
                channels, channelSelected, channelFilters, availableTimeFrom, availableTimeTo,
                onTimeFilterEnabled, onTimeFrom, onTimeTo
            ) { { m: ReportMetadataTemplate -> reportPreparePanelTemplateToggles(
                onIncludeSummary, onIncludeChart, onIncludeTable, onIncludeViolations,
                canShowDerivedHygro, onIncludeDerivedDewPoint, onIncludeDerivedAbsoluteHumidity,
                availableTimeFrom, availableTimeTo, onTimeFilterEnabled, onTimeFrom, onTimeTo,
                channels, channelSelected, channelFilters, m) } },
            modifier = Modifier.padding(bottom = 8.dp),
            intervalError = intervalError
        ) else Unit

        // ── Report identity (organization / metadata doc) ────────────────────
        ReportMetadataIdentityFields(
            isDark = isDark,
            orgName = orgName,
            onOrgName = onOrgName,
            objName = objName,
            onObjName = onObjName,
            executor = executor,
            onExecutor = onExecutor,
            operatorId = remember { defaultAuditOperator() },
            docName = docName,
            onDocName = onDocName
        )
        // Blocks are separated by 10dp spacers throughout; the gap before the export block
        // differs, as noted there.
        Spacer(Modifier.height(10.dp))

        // ── Section toggles ──────────────────────────────────────────────────
        InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
            // The muted label-small heading style here is repeated for every inner container
            // heading in this body.
            Text(t(TrKey.REPORT_SECTIONS), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold, color = DS.textMuted(isDark), modifier = Modifier.padding(bottom = 6.dp))
            // Each Triple holds a translated label, the current flag and its callback, and is
            // destructured in the forEach. A checkbox shows only the flag it is given, so a click
            // just calls the callback and the box flips only when the caller passes the new value
            // back on recomposition.
            listOf(
                Triple(t(TrKey.REPORT_SECTION_SUMMARY), includeSummary, onIncludeSummary),
                Triple(t(TrKey.REPORT_SECTION_CHART), includeChart, onIncludeChart),
                Triple(t(TrKey.REPORT_SECTION_DATA_TABLE), includeTable, onIncludeTable),
                Triple(t(TrKey.REPORT_SECTION_VIOLATIONS), includeViolations, onIncludeViolations)
            ).forEach { (label, checked, onChk) ->
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The checkbox has a fixed 20dp size so that every toggle row here and in the
                    // extra-columns block lines up.
                    DsCheckbox(checked = checked, onCheckedChange = onChk, modifier = Modifier.size(20.dp), isDark = isDark)
                    // The 6dp gap between box and label matches the extra-column rows.
                    Spacer(Modifier.width(6.dp))
                    // Labels reuse the dark and light color rule from the title so the toggles
                    // read like body text.
                    Text(label, style = MaterialTheme.typography.bodySmall, color = if (isDark) Color.White else DS.textPrimaryLight)
                }
            }
        }
        // This spacer always follows the toggles, because that block is unconditional.
        Spacer(Modifier.height(10.dp))

        // ── Channel selection ────────────────────────────────────────────────
        if (channels.isNotEmpty()) {
            // The channel block is drawn only when channels is non-empty, so an empty channel list
            // leaves no container and no spacer.
            InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
                // scope = this hands the container's content receiver to the helper so it can emit
                // its rows inside this InnerContainer; channelFilters is passed as the same
                // mutable list the template builders receive.
                reportPreparePanelChannels(
                    isDark = isDark, channels = channels, anyChannelSelected = anyChannelSelected,
                    channelSelected = channelSelected, channelFilters = channelFilters, scope = this)
            }
            // This spacer sits inside the if, so no gap is left behind when the channel block is
            // hidden.
            Spacer(Modifier.height(10.dp))
        }

        // ── Derived columns ──────────────────────────────────────────────────
        if (canShowDerivedHygro) {
            // The extra-columns block appears only when canShowDerivedHygro is true. The include
            // flags are still passed to both template lambdas whatever its value, together with
            // canShowDerivedHygro itself.
            InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
                Text(t(TrKey.REPORT_EXTRA_COLUMNS), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold, color = DS.textMuted(isDark), modifier = Modifier.padding(bottom = 6.dp))
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The dew point checkbox is wired straight to its flag and callback, like the
                    // section toggles.
                    DsCheckbox(checked = includeDerivedDewPoint, onCheckedChange = onIncludeDerivedDewPoint, modifier = Modifier.size(20.dp), isDark = isDark)
                    Spacer(Modifier.width(6.dp))
                    Text(t(TrKey.REPORT_DERIVED_TD_COL), style = MaterialTheme.typography.bodySmall, color = if (isDark) Color.White else DS.textPrimaryLight)
                    Spacer(Modifier.width(4.dp))
                    // Only the dew point row carries a hover icon, and it shows the
                    // caller-supplied dewPointInfo text.
                    HoverInfoIcon(dewPointInfo, isDark)
                }
                // The absolute humidity row mirrors the dew point row but has no info icon.
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    DsCheckbox(checked = includeDerivedAbsoluteHumidity, onCheckedChange = onIncludeDerivedAbsoluteHumidity, modifier = Modifier.size(20.dp), isDark = isDark)
                    Spacer(Modifier.width(6.dp))
                    Text(t(TrKey.REPORT_DERIVED_AH_COL), style = MaterialTheme.typography.bodySmall, color = if (isDark) Color.White else DS.textPrimaryLight)
                }
            }
            // Like the channel spacer, this one exists only while the extra-columns block is
            // shown.
            Spacer(Modifier.height(10.dp))
        }

        // ── Threshold filters ────────────────────────────────────────────────
        InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
            // The threshold filter block is always drawn, even with an empty channel list, unlike
            // the channel selection block above. It receives the hazard flag, the
            // apply-from-device action and the current threshold errors.
            reportPreparePanelFilterSection(
                channels = channels, isDark = isDark, deviceHasHazard = deviceHasHazard,
                onApplyFiltersFromDevice = onApplyFiltersFromDevice, channelFilters = channelFilters,
                channelSelected = channelSelected, thresholdErrors = thresholdErrors, scope = this)
        }
        // This spacer is unconditional, like the filter block.
        Spacer(Modifier.height(10.dp))

        // ── Session selector ──────────────────────────────────────────────────
        InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
            // The session block shows two lines of status followed by a single picker button.
            Text(t(TrKey.REPORT_SESSIONS_IN_REPORT), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold, color = DS.textMuted(isDark), modifier = Modifier.padding(bottom = 6.dp))
            // A count of zero is shown with the all-sessions label rather than "0 selected"; for
            // example, 3 gives the DATA_SELECTED_COUNT text formatted with 3.
            val sessionSummary = when {
                selectedSessionCount == 0 -> t(TrKey.REPORT_ALL_SESSIONS)
                else -> t(TrKey.DATA_SELECTED_COUNT, selectedSessionCount)
            }
            // Only a positive total shows the available-count hint. A total of 0 shows the
            // not-loaded label, so an empty session list and an unloaded one look the same here.
            val availableHint = when {
                totalSessionCount > 0 -> t(TrKey.REPORT_AVAILABLE_FMT, totalSessionCount)
                else -> t(TrKey.REPORT_SESSION_LIST_NOT_LOADED)
            }
            // The summary line uses primary text color, while the hint below is muted.
            Text(
                sessionSummary,
                style = MaterialTheme.typography.bodySmall,
                color = if (isDark) Color.White else DS.textPrimaryLight
            )
            // The bottom padding of 8dp separates the hint from the button.
            Text(
                availableHint,
                style = MaterialTheme.typography.labelSmall,
                color = DS.textMuted(isDark),
                modifier = Modifier.padding(top = 2.dp, bottom = 8.dp)
            )
            // The button only calls onPickSessions; the actual choice of sessions, and the counts
            // shown above, come back from the caller.
            SecondaryButton(
                text = t(TrKey.REPORT_CHOOSE_SESSIONS),
                onClick = onPickSessions,
                isDark = isDark,
                modifier = Modifier.fillMaxWidth()
            )
        }
        // This spacer closes the session block.
        Spacer(Modifier.height(10.dp))

        // ── Time range ────────────────────────────────────────────────────────
        InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
            // The time section gets both the chosen from and to values and the available bounds,
            // along with the parsed interval, and edits them through the three time callbacks.
            reportPreparePanelTimeSection(
                timeFilterEnabled = timeFilterEnabled, isDark = isDark, interval = interval,
                availableTimeFrom = availableTimeFrom, availableTimeTo = availableTimeTo,
                timeTo = timeTo, timeFrom = timeFrom, onTimeFrom = onTimeFrom, onTimeTo = onTimeTo,
                onTimeFilterEnabled = onTimeFilterEnabled, scope = this)
        }
        // This 12dp spacer is always emitted. When the export block is shown, its own 14dp spacer
        // follows, giving a 26dp gap before the divider or buttons.
        Spacer(Modifier.height(12.dp))

        // ── Export & generate buttons ──────────────────────────────────────────
        if (showExportSection) {
            // This spacer is added on top of the 12dp one above.
            Spacer(Modifier.height(14.dp))
            // The divider is drawn at 45% alpha of the border color and only in the standalone
            // layout.
            if (!embeddedInSection) {
                HorizontalDivider(color = DS.border(isDark).copy(alpha = 0.45f))
                Spacer(Modifier.height(10.dp))
            }
            // exportSectionModifier applies to the export column alone, not to the rest of the
            // form.
            Column(modifier = exportSectionModifier) {
                Text(t(TrKey.REPORT_EXPORT_SECTION), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold, color = DS.textMuted(isDark))
                // A non-null exportError is translated and shown in red under the heading; when it
                // is null, neither the text nor its 6dp spacer is emitted.
                if (exportError != null) {
                    Spacer(Modifier.height(6.dp))
                    Text(t(exportError), style = MaterialTheme.typography.labelSmall, color = DS.red600)
                }

                // The button layout is chosen by compactExportButtons.
                Spacer(Modifier.height(8.dp))
                // The compact layout is a two-by-two grid capped at 440dp wide. The Box centers
                // that column in the full width, while the rows inside stay start-aligned.
                if (compactExportButtons) {
                    // Компактный вариант: две строки кнопок в колонке шириной до 440dp
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Column(
                            modifier = Modifier.widthIn(max = 440.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                        // weight(1f) on both buttons splits each row into equal halves after the
                        // 6dp spacing.
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Every export button is enabled by the same canExport flag.
                            // anyChannelSelected is not consulted here; it only goes to the
                            // channel helper.
                            PrimaryButton(
                                text = t(TrKey.REPORT_GENERATE_PDF),
                                onClick = onExportPdf,
                                modifier = Modifier.weight(1f), enabled = canExport,
                            )
                            // The HTML button calls onGenerate, and its label is the literal
                            // "HTML" here, whereas the regular layout uses the translated
                            // REPORT_GENERATE_HTML text.
                            SecondaryButton(
                                "HTML",
                                onGenerate,
                                isDark,
                                Modifier.weight(1f),
                                enabled = canExport
                            )
                        }
                        // The second compact row holds the two spreadsheet-style exports.
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The XLS and CSV labels are literal strings in both layouts and are
                            // not translated.
                            SecondaryButton("XLS", onExportXls, isDark, Modifier.weight(1f), enabled = canExport)
                            SecondaryButton("CSV", onExportCsv, isDark, Modifier.weight(1f), enabled = canExport)
                        }
                        }
                    }
                } else {
                    // Обычный вариант: PDF и HTML на всю ширину, XLS и CSV в одной строке
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // In the regular layout PDF and HTML each take the full width, stacked with
                    // 8dp spacing.
                    PrimaryButton(
                        text = t(TrKey.REPORT_GENERATE_PDF),
                        onClick = onExportPdf,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = canExport,
                    )
                    // This is the same onGenerate action as the compact HTML button, with a
                    // translated label.
                    SecondaryButton(
                        text = t(TrKey.REPORT_GENERATE_HTML),
                        onClick = onGenerate,
                        isDark = isDark,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = canExport
                    )
                    // XLS and CSV share one row, halved by weight(1f) with an 8dp gap.
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        SecondaryButton(
                            "XLS",
                            onExportXls,
                            isDark,
                            Modifier.weight(1f),
                            enabled = canExport
                        )
                        // CSV uses the same positional argument order as XLS: text, onClick,
                        // isDark, modifier.
                        SecondaryButton(
                            "CSV",
                            onExportCsv,
                            isDark,
                            Modifier.weight(1f),
                            enabled = canExport
                        )
                    }
                    }
                }
            }
        }
}
