/*
 * Builds the report preparation panel in Compose: metadata fields, a data section with channel
 * choice, threshold filters, sessions and time range, content toggles and export buttons, plus
 * helpers that capture a report setup into a ReportMetadataTemplate and apply one back. The caller
 * owns the panel's values: they arrive as parameters and edits go back out through the on*
 * callbacks, except channelSelected and channelFilters, which are mutable lists the panel edits in
 * place. ReportPreparePanel checks three conditions in a fixed order (no channel chosen, bad
 * thresholds, bad interval) and hands the first failure to the export section as exportError, with
 * canExport derived from it. The time section keeps its own remembered state for the preset mode,
 * the preset menu and the two-step date-then-time pickers. Typing a bound, picking one or
 * resetting it to the available bound switches the preset mode to "custom"; the whole-range and
 * last-N-hours presets clear it again.
 */
package com.garvimex.ui.report

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvimex.Strings
import com.garvimex.TrKey
import com.garvimex.audit.defaultAuditOperator
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.LocalDatePickerDialog
import com.garvimex.reports.ReportIntervalInput
import com.garvimex.reports.ReportIntervalPreset
import com.garvimex.reports.ReportMetadataTemplate
import com.garvimex.reports.ReportTimeSecondsWheelDialog
import com.garvimex.reports.ThresholdTextError
import com.garvimex.reports.applyTemplateChannels
import com.garvimex.reports.captureTemplateChannels
import com.garvimex.reports.flagsMaxField
import com.garvimex.reports.flagsMinField
import com.garvimex.reports.formatReportIntervalInput
import com.garvimex.reports.parseReportIntervalInputStrict
import com.garvimex.reports.reportWireFromDateAndTime
import com.garvimex.reports.thresholdTextErrorMessage
import com.garvimex.reports.validateThresholdTexts
import com.garvimex.t
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.DsTextFieldVariant
import com.garvimex.theme.HoverInfoIcon
import com.garvimex.theme.InnerContainer
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/**
 * Recomputes all validation from its parameters on every recomposition and keeps no state of its
 * own apart from the remembered interval. The checks read channelSelected and channelFilters by
 * index against channels, so the three lists are expected to line up position by position; shorter
 * selection or filter lists are tolerated, because a missing selection counts as selected and a
 * missing filter counts as no threshold.
 */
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
    channelFilters: MutableList<ChannelFilter>,
    channelSelected: MutableList<Boolean>,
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
    // Yields one entry per channel index, aligned with channels, so the filter rows can look up
    // their error by the same idx. An entry is null when that index has no filter, the filter is
    // switched off, or the channel is deselected; only the remaining channels run
    // validateThresholdTexts with their unit. Example: three channels but only two filters give a
    // null for index 2, whatever its selection.
    val thresholdErrors = channels.mapIndexed { index, (_, unit) ->
        val f = channelFilters.getOrNull(index) ?: return@mapIndexed null
        if (!f.enabled) return@mapIndexed null
        // A channel with no entry in channelSelected counts as selected, the same default the
        // checkbox rows use with getOrElse(idx) { true }.
        if (!(channelSelected.getOrNull(index) ?: true)) return@mapIndexed null
        validateThresholdTexts(f.minStr, f.maxStr, unit)
    }

    // Keyed on the four strings, so the interval is parsed again only when one of them changes and
    // not on each unrelated recomposition, such as a toggle flip.
    val interval = remember(timeFrom, timeTo, availableTimeFrom, availableTimeTo) {
        ReportIntervalInput(
            timeFrom,
            timeTo,
            availableTimeFrom,
            availableTimeTo,
        )
    }
    // Interval problems only count while the time filter is on; with the filter off, a half-typed
    // or unparsable bound neither shows an error nor blocks export.
    val intervalError = if (timeFilterEnabled) interval.error else null

    // The order of the branches decides which single message is shown: with no channel chosen and
    // bad thresholds at the same time, the user sees REPORT_NO_CHANNEL_SELECTED. intervalError is
    // already a TrKey, so it passes through unchanged.
    val exportError: TrKey? = when {
        !anyChannelSelected -> TrKey.REPORT_NO_CHANNEL_SELECTED
        thresholdErrors.any { it != null } -> TrKey.REPORT_THRESHOLDS_INVALID
        intervalError != null -> intervalError
        else -> null
    }
    // Export is allowed exactly when none of the three checks above failed; the same flag and the
    // message are passed on together to the export section.
    val canExport = exportError == null

    // The body is built once as a ColumnScope lambda and reused by both wrappers at the bottom, so
    // the embedded and the card layouts show the same content. The template row applies a template
    // by pushing its four metadata values through the on* callbacks, saves by adding a
    // ReportTemplate built from the typed name and the current metadata to ReportTemplateStore,
    // and forwards status text to onStatusMessage when the caller passed a non-null one.
    val panelBody: @Composable ColumnScope.() -> Unit = {
        if (showMetadataTemplates) {
                // ─── Шаблоны метаданных ───
                MetadataTemplatesRow(
                    currentDocName = docName,
                    currentObjName = objName,
                    currentOrgName = orgName,
                    currentExecutor = executor,
                    onApply = { template ->
                        onDocName(template.docName)
                        onObjName(template.objName)
                        onOrgName(template.orgName)
                        onExecutor(template.executor)
                    },
                    onSaveCurrent = { name ->
                        ReportTemplateStore.add(ReportTemplate(name, docName, objName, orgName, executor))
                    },
                    onStatus = { msg -> onStatusMessage?.invoke(msg) },
                )

                // Part of the template branch, so without the template row no extra gap sits above
                // the metadata section.
                Spacer(Modifier.height(12.dp))
        }

        // ─── Метаданные отчёта ───
        ReportCollapsibleSection(
            headerText = Strings[TrKey.REPORT_COLLAPSE_META],
            contentPadding = 12.dp,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The field is controlled: it shows docName exactly as passed in and only forwards
                // each keystroke, so the text changes only when the caller stores the new value
                // and recomposes the panel.
                OutlinedTextField(
                    value = docName, onValueChange = { onDocName(it) },
                    label = { Text(Strings[TrKey.REPORT_METADATA_DOC]) },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.bodySmall,
                )
                // The three remaining metadata fields share the single-line MetaField layout; each
                // one writes straight back through its own callback.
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
            deviceHasHazard = deviceHasHazard,
            onApplyFiltersFromDevice = { onApplyFiltersFromDevice?.invoke() },
        )

        // ─── Содержимое ───
        ReportCollapsibleSection(
            headerText = Strings[TrKey.REPORT_COLLAPSE_CONTENT],
            contentPadding = 12.dp,
        ) {
            // Inner padding is zero here because the collapsible section around it already pads
            // its content by 12dp.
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
            // The gap belongs to the export branch, so a panel without export ends right after the
            // content section.
            Spacer(Modifier.height(8.dp))

            // Receives the error and the flag computed at the top; exportSectionModifier is passed
            // through as given, nullable type included.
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

    // Embedded in a host section, the body sits in a plain full-width Column; on its own it is
    // wrapped in an AppCard.
    if (embeddedInSection) {
        Column(modifier = Modifier.fillMaxWidth(), content = panelBody)
    } else {
        AppCard(isDark, Modifier.fillMaxWidth()) {
            // panelBody is a ColumnScope extension, so this call compiles only because the card's
            // content lambda supplies a ColumnScope receiver.
            panelBody()
        }
    }
}

/**
 * Returns a copy of base with the report setup written over it: interval preset, the four section
 * toggles, the two derived hygrometry toggles and the channel choices. Every other field of base,
 * such as the metadata names, is kept as it was. The result mirrors what applyTemplate reads back,
 * and null fields are the ones that applying will skip.
 */
private fun templateFromInputs(
    timeFilterEnabled: Boolean,
    timeFrom: String,
    timeTo: String,
    availableTimeFrom: String,
    availableTimeTo: String,
    includeSummary: Boolean,
    includeChart: Boolean,
    includeTable: Boolean,
    includeViolations: Boolean,
    includeDerivedDewPoint: Boolean,
    includeDerivedAbsoluteHumidity: Boolean,
    channels: List<Pair<String, String>>,
    channelSelected: List<Boolean>,
    channelFilters: List<ChannelFilter>,
    canShowDerivedHygro: Boolean,
    base: ReportMetadataTemplate
): ReportMetadataTemplate {
    // With the time filter off no preset is stored (null). With it on, the four strings are parsed
    // strictly to epoch seconds, any unparsable one reaching detect as null, and when detect finds
    // no matching preset the id "custom" is stored, so a hand-made interval still records that the
    // filter was on.
    val detectedPreset = if (timeFilterEnabled) {
        ReportIntervalPreset.detect(
            from = parseReportIntervalInputStrict(timeFrom)?.epochSecond,
            to = parseReportIntervalInputStrict(timeTo)?.epochSecond,
            availableFrom = parseReportIntervalInputStrict(availableTimeFrom)?.epochSecond,
            availableTo = parseReportIntervalInputStrict(availableTimeTo)?.epochSecond
        )?.id ?: "custom"
    } else {
        null
    }
    // Only persist the derived-hygrometry toggles when the hygrometric group
    // can be shown; otherwise store null so applying the template leaves them
    // untouched.
    val hygroActive = canShowDerivedHygro
    // Channel names, not indices, are the keys handed to captureTemplateChannels, so a template
    // can later be matched against a channel list in another order.
    val shownChannels = channels.map { it.first }
    val capturedChannels = captureTemplateChannels(
        shownChannels,
        channelSelected,
        channelFilters
    )
    // An empty capture is stored as null; applyTemplate only touches the channel lists when
    // tpl.channels is non-null, so such a template leaves the current channel choice alone.
    return base.copy(
        intervalPreset = detectedPreset,
        includeSummary = includeSummary,
        includeChart = includeChart,
        includeTable = includeTable,
        includeViolations = includeViolations,
        includeDewPoint = if (hygroActive) includeDerivedDewPoint else null,
        includeAbsoluteHumidity = if (hygroActive) includeDerivedAbsoluteHumidity else null,
        channels = capturedChannels.takeIf { it.isNotEmpty() }
    )
}

/**
 * Applies a stored setup through the caller's callbacks and the two mutable lists. Each null field
 * is skipped, so older or partial templates change only what they hold. Steps run in a fixed
 * order: section toggles, derived hygrometry toggles (only when that group is shown), channel
 * choices, and last the interval preset.
 */
private fun applyTemplate(
    onIncludeSummary: (Boolean) -> Unit,
    onIncludeChart: (Boolean) -> Unit,
    onIncludeTable: (Boolean) -> Unit,
    onIncludeViolations: (Boolean) -> Unit,
    canShowDerivedHygro: Boolean,
    onIncludeDerivedDewPoint: (Boolean) -> Unit,
    onIncludeDerivedAbsoluteHumidity: (Boolean) -> Unit,
    availableTimeFrom: String,
    availableTimeTo: String,
    onTimeFilterEnabled: (Boolean) -> Unit,
    onTimeFrom: (String) -> Unit,
    onTimeTo: (String) -> Unit,
    channels: List<Pair<String, String>>,
    channelSelected: MutableList<Boolean>,
    channelFilters: MutableList<ChannelFilter>,
    tpl: ReportMetadataTemplate
) {
    // Each nullable toggle calls its callback only when the template holds a value for it; ?.let
    // passes the Boolean straight into the callback.
    tpl.includeSummary?.let(onIncludeSummary)
    tpl.includeChart?.let(onIncludeChart)
    tpl.includeTable?.let(onIncludeTable)
    tpl.includeViolations?.let(onIncludeViolations)
    // Derived hygrometry toggles are only applied when that group can be shown.
    if (canShowDerivedHygro) {
        tpl.includeDewPoint?.let(onIncludeDerivedDewPoint)
        tpl.includeAbsoluteHumidity?.let(onIncludeDerivedAbsoluteHumidity)
    }
    // Saved channels are matched against the names currently on screen, and the lists are edited
    // in place rather than replaced, so the panel sees the change through the same list objects.
    tpl.channels?.let { saved ->
        applyTemplateChannels(
            saved,
            channels.map { it.first },
            channelSelected,
            channelFilters
        )
    }
    // The interval is restored only when byId resolves the stored id and both available bounds
    // parse; otherwise the time filter and its bounds stay as they were. On success the filter is
    // switched on, the start comes from preset.startEpoch over the available range, and the end is
    // always the available end.
    val preset = ReportIntervalPreset.byId(tpl.intervalPreset)
    val availableFrom = parseReportIntervalInputStrict(availableTimeFrom)
    val availableTo = parseReportIntervalInputStrict(availableTimeTo)
    if (preset != null && availableFrom != null && availableTo != null) {
        onTimeFilterEnabled(true)
        onTimeFrom(formatReportIntervalInput(Instant.ofEpochSecond(preset.startEpoch(availableFrom.epochSecond, availableTo.epochSecond))))
        onTimeTo(formatReportIntervalInput(availableTo))
    }
}

/**
 * Selecting the whole range clears the preset override, so the button goes back to the measurement
 * period label. Both bounds receive the available strings as they are, without parsing or
 * reformatting, and the menu closes.
 */
private fun resetPresetAndApplyRange(
    onTimeFrom: (String) -> Unit,
    availableTimeFrom: String,
    onTimeTo: (String) -> Unit,
    availableTimeTo: String,
    presetModeOverride: MutableState<String?>,
    presetExpanded: MutableState<Boolean>
) {
    presetModeOverride.value = null
    onTimeFrom(availableTimeFrom)
    onTimeTo(availableTimeTo)
    presetExpanded.value = false
}

/**
 * Sets the interval to the last hour of the recording, clamped to its start. Example: available
 * 10:00:00 to 12:30:00 gives start max(10:00, 11:30) = 11:30 and end 12:30; with only 20 minutes
 * recorded the start clamps to the first sample. With either bound unknown the bounds are left as
 * they are.
 */
private fun applyLastHourPreset(
    availableTo: Instant?,
    availableFrom: Instant?,
    onTimeFrom: (String) -> Unit,
    onTimeTo: (String) -> Unit,
    presetModeOverride: MutableState<String?>,
    presetExpanded: MutableState<Boolean>
) {
    // Cleared before the null check, so even a click with unknown bounds resets the label and
    // closes the menu.
    presetModeOverride.value = null
    val end = availableTo
    val start = availableFrom
    if (start != null && end != null) {
        onTimeFrom(formatReportIntervalInput(Instant.ofEpochSecond(maxOf(start.epochSecond, end.epochSecond - 3600L))))
        onTimeTo(formatReportIntervalInput(end))
    }
    presetExpanded.value = false
}

/**
 * Same as the one-hour preset with a window of 3 * 3600 = 10800 seconds. Example: available 10:00
 * to 12:30 gives 09:30, which clamps to 10:00, so a recording shorter than the window yields the
 * whole range.
 */
private fun applyLast3HoursPreset(
    availableTo: Instant?,
    availableFrom: Instant?,
    onTimeFrom: (String) -> Unit,
    onTimeTo: (String) -> Unit,
    presetModeOverride: MutableState<String?>,
    presetExpanded: MutableState<Boolean>
) {
    presetModeOverride.value = null
    val end = availableTo
    val start = availableFrom
    if (start != null && end != null) {
        onTimeFrom(formatReportIntervalInput(Instant.ofEpochSecond(maxOf(start.epochSecond, end.epochSecond - 3 * 3600L))))
        onTimeTo(formatReportIntervalInput(end))
    }
    presetExpanded.value = false
}

/**
 * Same again with 6 * 3600 = 21600 seconds. Example: available 04:00 to 12:30 gives start 06:30
 * and end 12:30.
 */
private fun applyLast6HoursPreset(
    availableTo: Instant?,
    availableFrom: Instant?,
    onTimeFrom: (String) -> Unit,
    onTimeTo: (String) -> Unit,
    presetModeOverride: MutableState<String?>,
    presetExpanded: MutableState<Boolean>
) {
    presetModeOverride.value = null
    val end = availableTo
    val start = availableFrom
    if (start != null && end != null) {
        onTimeFrom(formatReportIntervalInput(Instant.ofEpochSecond(maxOf(start.epochSecond, end.epochSecond - 6 * 3600L))))
        onTimeTo(formatReportIntervalInput(end))
    }
    presetExpanded.value = false
}

/**
 * A card with a title and a bulleted list of notes, or one fallback line when the list is empty,
 * above a white page area with rounded corners in which each PreviewRectSpec is drawn. Every
 * rectangle receives the same frameRequest object.
 */
@Composable
private fun LargePreviewPanel(
    title: String,
    notes: List<String>,
    rects: List<PreviewRectSpec>,
    frameRequest: Any,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = PanelBg),
        border = BorderStroke(1.dp, PanelBorder)
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(title, color = TextMain, style = MaterialTheme.typography.titleSmall)
            if (notes.isNotEmpty()) {
                notes.forEach { note ->
                    Text("• $note", color = TextDim, style = MaterialTheme.typography.bodySmall)
                }
            } else {
                Text(
                    "A4 portrait preview",
                    color = TextDim,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Box(
                modifier =
                    Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // Each ReportPreviewRect call becomes a child of this Box, and a Box draws later
                // children above earlier ones, so the order of rects decides what overlaps what.
                Box(modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(6.dp)).background(Color.White).border(1.dp, Color.White.copy(alpha = 0.24f), RoundedCornerShape(6.dp))
                ) {
                    rects.forEach { spec ->
                        ReportPreviewRect(spec, frameRequest)
                    }
                }
            }
        }
    }
}

/**
 * Emits the five preset items into the dropdown. Each click handler is remembered with the values
 * it closes over as keys, so a change of the available range or of a callback builds a new lambda.
 * presetExpanded is not a key: the time section passes the same remembered state object on every
 * call, so the cached lambdas still hold the right one.
 */
@Composable
private fun ColumnScope.presetMenuItems(
    presetModeOverride: MutableState<String?>,
    onTimeFrom: (String) -> Unit,
    availableTimeFrom: String,
    onTimeTo: (String) -> Unit,
    availableTimeTo: String,
    availableTo: Instant?,
    availableFrom: Instant?,
    isDark: Boolean,
    presetExpanded: MutableState<Boolean>,
) {
    // Keyed on the raw available strings as well, because this item copies those strings rather
    // than the parsed instants.
    val onWholeClick = remember(
        presetModeOverride,
        onTimeFrom,
        availableTimeFrom,
        onTimeTo,
        availableTimeTo
    ) {
        { resetPresetAndApplyRange(onTimeFrom, availableTimeFrom, onTimeTo, availableTimeTo, presetModeOverride, presetExpanded) }
    }
    DropdownMenuItem(
        text = { Text(t(TrKey.REPORT_PERIOD_WHOLE), color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodySmall) },
        onClick = onWholeClick,
    )
    // The hour presets are keyed on the parsed instants; when the available range is unknown they
    // are null and the click only resets the label and closes the menu.
    val onHour1Click = remember(
        presetModeOverride,
        availableTo,
        availableFrom,
        onTimeFrom,
        onTimeTo
    ) {
        { applyLastHourPreset(availableTo = availableTo, availableFrom = availableFrom, onTimeFrom = onTimeFrom, onTimeTo = onTimeTo, presetModeOverride = presetModeOverride, presetExpanded = presetExpanded) }
    }
    DropdownMenuItem(
        text = { Text(t(TrKey.REPORT_PERIOD_1H), color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodySmall) },
        onClick = onHour1Click,
    )
    val onHour3Click = remember(
        presetModeOverride,
        availableTo,
        availableFrom,
        onTimeFrom,
        onTimeTo
    ) {
        { applyLast3HoursPreset(availableTo = availableTo, availableFrom = availableFrom, onTimeFrom = onTimeFrom, onTimeTo = onTimeTo, presetModeOverride = presetModeOverride, presetExpanded = presetExpanded) }
    }
    DropdownMenuItem(
        text = { Text(t(TrKey.REPORT_PERIOD_3H), color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodySmall) },
        onClick = onHour3Click,
    )
    val onHour6Click = remember(
        presetModeOverride,
        availableTo,
        availableFrom,
        onTimeFrom,
        onTimeTo
    ) {
        { applyLast6HoursPreset(availableTo = availableTo, availableFrom = availableFrom, onTimeFrom = onTimeFrom, onTimeTo = onTimeTo, presetModeOverride = presetModeOverride, presetExpanded = presetExpanded) }
    }
    DropdownMenuItem(
        text = { Text(t(TrKey.REPORT_PERIOD_6H), color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodySmall) },
        onClick = onHour6Click,
    )
    // Custom changes no bound: it only marks the mode and closes the menu, leaving the user to
    // edit the fields, so the override state is the only key it needs.
    val onCustomClick = remember(presetModeOverride) {
        { setPresetMode(presetModeOverride, "custom"); setPresetExpanded(presetExpanded, false) }
    }
    DropdownMenuItem(
        text = { Text(t(TrKey.REPORT_PERIOD_CUSTOM), color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodySmall) },
        onClick = onCustomClick,
    )
}

/**
 * Called when the time dialog confirms: joins the pending date and the picked time with
 * reportWireFromDateAndTime into the text form of a bound, stores it as a custom "from" value,
 * then closes the dialog and drops the pending date. The bound is written before the dismiss,
 * while the date is still in hand.
 */
private fun onFromTimePicked(
    d: LocalDate,
    onTimeFrom: (String) -> Unit,
    presetModeOverride: MutableState<String?>,
    showPickFromTime: MutableState<Boolean>,
    pendingPickFromDate: MutableState<LocalDate?>,
    t: LocalTime,
) {
    onTimeFromCustom(onTimeFrom, presetModeOverride, reportWireFromDateAndTime(d, t))
    dismissFromTimePick(showPickFromTime, pendingPickFromDate)
}

/**
 * Mirror of onFromTimePicked for the "to" bound and its own dialog state.
 */
private fun onToTimePicked(
    d: LocalDate,
    onTimeTo: (String) -> Unit,
    presetModeOverride: MutableState<String?>,
    showPickToTime: MutableState<Boolean>,
    pendingPickToDate: MutableState<LocalDate?>,
    t: LocalTime,
) {
    onTimeToCustom(onTimeTo, presetModeOverride, reportWireFromDateAndTime(d, t))
    dismissToTimePick(showPickToTime, pendingPickToDate)
}

/**
 * Reset handler of the "from" field: copies the available start string as it is, but marks the
 * mode custom, unlike the whole-range preset, which clears the mode.
 */
private fun applyAvailableFrom(availableTimeFrom: String, onTimeFrom: (String) -> Unit, presetModeOverride: MutableState<String?>) {
    onTimeFromCustom(onTimeFrom, presetModeOverride, availableTimeFrom)
}

private fun applyAvailableTo(availableTimeTo: String, onTimeTo: (String) -> Unit, presetModeOverride: MutableState<String?>) {
    onTimeToCustom(onTimeTo, presetModeOverride, availableTimeTo)
}

// Start of the last windowSec seconds before availableTo, but not earlier than availableFrom.
private fun clampedStart(availableFrom: Instant?, availableTo: Instant?, windowSec: Long): Instant? =
    if (availableFrom == null || availableTo == null) null
    else Instant.ofEpochSecond(maxOf(availableFrom.epochSecond, availableTo.epochSecond - windowSec))

/**
 * Null means no override; the preset button then shows the measurement period label, and only
 * "custom" changes it.
 */
private fun presetMode(presetModeOverride: MutableState<String?>): String? =
    presetModeOverride.value

private fun setPresetMode(presetModeOverride: MutableState<String?>, mode: String) {
    presetModeOverride.value = mode
}

// --- preset helpers ---
// Entering a time by hand switches the preset selection to "custom".
internal fun onTimeFromCustom(onTimeFrom: (String) -> Unit, presetModeOverride: MutableState<String?>, s: String) {
    // The mode is marked before the callback, so both changes land in the same event.
    setPresetMode(presetModeOverride,"custom")
    onTimeFrom(s)
}
internal fun onTimeToCustom(onTimeTo: (String) -> Unit, presetModeOverride: MutableState<String?>, s: String) {
    setPresetMode(presetModeOverride,"custom")
    onTimeTo(s)
}

// ── Date/Time picker helpers ──

private fun getPresetExpanded(presetExpanded: MutableState<Boolean>): Boolean { return presetExpanded.value}

/**
 * This pair and the ones below only read or write the given MutableState. Reading through a getter
 * inside a composable still subscribes that composable to the state, so a later write triggers
 * recomposition.
 */
private fun setPresetExpanded(presetExpanded: MutableState<Boolean>, value: Boolean) { presetExpanded.value = value }

private fun getShowPickFromDate(showPickFromDate: MutableState<Boolean>): Boolean { return showPickFromDate.value }

private fun setShowPickFromDate(showPickFromDate: MutableState<Boolean>, value: Boolean) { showPickFromDate.value = value }

private fun getShowPickFromTime(showPickFromTime: MutableState<Boolean>): Boolean { return showPickFromTime.value }

private fun setShowPickFromTime(showPickFromTime: MutableState<Boolean>, value: Boolean) { showPickFromTime.value = value }

private fun getPendingPickFromDate(pendingPickFromDate: MutableState<LocalDate?>): LocalDate? { return pendingPickFromDate.value }

private fun setPendingPickFromDate(pendingPickFromDate: MutableState<LocalDate?>, value: LocalDate?) { pendingPickFromDate.value = value }

private fun getShowPickToDate(showPickToDate: MutableState<Boolean>): Boolean { return showPickToDate.value }

private fun setShowPickToDate(showPickToDate: MutableState<Boolean>, value: Boolean) { showPickToDate.value = value }

private fun getShowPickToTime(showPickToTime: MutableState<Boolean>): Boolean { return showPickToTime.value }

private fun setShowPickToTime(showPickToTime: MutableState<Boolean>, value: Boolean) { showPickToTime.value = value }

private fun getPendingPickToDate(pendingPickToDate: MutableState<LocalDate?>): LocalDate? { return pendingPickToDate.value }

private fun setPendingPickToDate(pendingPickToDate: MutableState<LocalDate?>, value: LocalDate?) { pendingPickToDate.value = value }

// Closing a time picker also drops the date picked before it.
private fun dismissFromTimePick(showPickFromTime: MutableState<Boolean>, pendingPickFromDate: MutableState<LocalDate?>) {
    setShowPickFromTime(showPickFromTime, false)
    setPendingPickFromDate(pendingPickFromDate, null)
}

private fun dismissToTimePick(showPickToTime: MutableState<Boolean>, pendingPickToDate: MutableState<LocalDate?>) {
    setShowPickToTime(showPickToTime, false)
    setPendingPickToDate(pendingPickToDate, null)
}

/**
 * One checkbox row per channel, showing its name and unit. A missing selection entry shows as
 * checked. A click first pads channelSelected with true up to the clicked index, then writes the
 * new value. Example: a list of size 1 and a click on index 3 add true at 1, 2 and 3, then set
 * index 3. The red warning below the rows depends on the anyChannelSelected the caller computed.
 */
@Composable
internal fun ColumnScope.channelsContent(
    isDark: Boolean,
    channels: List<Pair<String, String>>,
    anyChannelSelected: Boolean,
    channelSelected: MutableList<Boolean>,
    channelFilters: MutableList<ChannelFilter>
) {
    Text(t(TrKey.REPORT_CHANNELS), Modifier.padding(bottom = 6.dp), color = DS.textMuted(isDark),
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelSmall)
    channels.forEachIndexed { idx, (name, unit) ->
        val selected = channelSelected.getOrElse(idx) { true }
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            DsCheckbox(selected, { checked ->
                while (channelSelected.size <= idx) channelSelected.add(true)
                channelSelected[idx] = checked
                // An unchecked channel also gets its filter switched off.
                if (!checked) {
                    val cf = channelFilters.getOrNull(idx)
                    // The filter is replaced with a copy, not changed in place, and only when it
                    // was enabled, so an already switched-off filter causes no write.
                    if (cf?.enabled == true) channelFilters[idx] = cf.copy(enabled = false)
                }
            }, modifier = Modifier.size(20.dp), isDark = isDark)
            Spacer(Modifier.width(6.dp))
            Text("$name ($unit)", color = if(isDark) Color.White else DS.textPrimaryLight,
                style = MaterialTheme.typography.bodySmall)
        }
    }
    if (!anyChannelSelected) {
        Spacer(Modifier.height(6.dp))
        Text(t(TrKey.REPORT_NO_CHANNEL_SELECTED), color = DS.red600,
            style = MaterialTheme.typography.labelSmall)
    }
}

// Inner content of the report panel's container: the hazard header with its
// optional button, then either the load hint or one row per channel with its
// threshold checkbox and min/max fields.
@Composable
private fun ColumnScope.ReportPreparePanelInnerContent(
    channels: List<Pair<String, String>>,
    channelFilters: MutableList<ChannelFilter>,
    channelSelected: List<Boolean>,
    thresholdErrors: List<ThresholdTextError?>,
    isDark: Boolean,
    deviceHasHazard: Boolean,
    onApplyFiltersFromDevice: () -> Unit,
) {
    // The header row keeps the title on the left and puts the device filter button on the right;
    // the button appears only when the device has hazard data and there are channels to apply it
    // to.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            t(TrKey.HAZARD_THRESHOLDS_TITLE),
            style = MaterialTheme.typography.labelSmall,
            color = DS.textMuted(isDark),
            fontWeight = FontWeight.SemiBold,
        )
        if (deviceHasHazard && channels.isNotEmpty()) {
            TextButton(
                onClick = onApplyFiltersFromDevice,
            ) {
                Text(
                    t(TrKey.REPORT_APPLY_FILTERS_FROM_DEVICE),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }

    Spacer(Modifier.height(4.dp))

    // With no channels there is nothing to filter yet, so only a dimmed hint is shown in place of
    // the rows.
    if (channels.isEmpty()) {
        Text(
            t(TrKey.REPORT_LOAD_DATA_FOR_FILTERS),
            style = MaterialTheme.typography.bodySmall,
            color = DS.textMuted(isDark).copy(alpha = 0.6f),
        )
    } else {
        // A channel with no filter entry gets no row at all; return@forEachIndexed acts as a
        // continue for that index.
        channels.forEachIndexed { idx, (chName, unit) ->
            val filter = channelFilters.getOrNull(idx) ?: return@forEachIndexed
            val channelInReport = channelSelected.getOrElse(idx) { true }
            // A deselected channel shows an unchecked threshold box whatever filter.enabled holds,
            // matching the validation, which also ignores filters of deselected channels.
            val thresholdEnabled = channelInReport && filter.enabled
            // Rows of channels outside the report are dimmed to half opacity, and a hint below the
            // name tells why their threshold cannot be set.
            Column(
                modifier = Modifier
                    .padding(bottom = 8.dp)
                    .then(if (channelInReport) Modifier else Modifier.alpha(0.5f)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    DsCheckbox(
                        checked = thresholdEnabled,
                        onCheckedChange = { checked ->
                            if (channelInReport) {
                                // filter is the value read in this composition; replacing the
                                // element with a copy keeps its min and max texts and changes only
                                // the enabled flag.
                                channelFilters[idx] = filter.copy(enabled = checked)
                            }
                        },
                        enabled = channelInReport,
                        isDark = isDark,
                        modifier = Modifier.size(20.dp),
                    )
                    Spacer(Modifier.width(6.dp))
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            "$chName, $unit",
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.Medium,
                            color = if (isDark) Color.White else DS.textPrimaryLight,
                        )
                        if (!channelInReport) {
                            Text(
                                t(TrKey.REPORT_THRESHOLD_NEEDS_CHANNEL),
                                style = MaterialTheme.typography.labelSmall,
                                color = DS.textMuted(isDark),
                            )
                        }
                    }
                }

                // The min and max fields and the message exist only while the threshold is active,
                // which matches thresholdErrors holding null for every other channel.
                if (thresholdEnabled) {
                    // Read by index with getOrNull, so a list shorter than channels gives no error
                    // rather than an exception.
                    val threshError = thresholdErrors.getOrNull(idx)
                    Spacer(Modifier.height(4.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Text(
                                t(TrKey.COMMON_MINIMUM),
                                style = MaterialTheme.typography.labelSmall,
                                color = DS.textMuted(isDark),
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                t(TrKey.REPORT_BELOW_VIOLATION),
                                style = MaterialTheme.typography.labelSmall,
                                color = DS.textMuted(isDark).copy(alpha = 0.65f),
                            )
                            // Each keystroke replaces the element with a copy holding the new min
                            // text; the max text and the enabled flag come from the same filter
                            // value.
                            DsCompactOutlinedField(
                                value = filter.minStr,
                                onValueChange = { channelFilters[idx] = filter.copy(minStr = it) },
                                isDark = isDark,
                                modifier = Modifier.fillMaxWidth(),
                                variant = DsTextFieldVariant.Threshold,
                                textStyle = MaterialTheme.typography.bodySmall.copy(color = DS.textPrimary(isDark)),
                                isError = threshError.flagsMinField(filter.minStr),
                            )
                        }
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Text(
                                t(TrKey.COMMON_MAXIMUM),
                                style = MaterialTheme.typography.labelSmall,
                                color = DS.textMuted(isDark),
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                t(TrKey.REPORT_ABOVE_VIOLATION),
                                style = MaterialTheme.typography.labelSmall,
                                color = DS.textMuted(isDark).copy(alpha = 0.65f),
                            )
                            DsCompactOutlinedField(
                                value = filter.maxStr,
                                onValueChange = { channelFilters[idx] = filter.copy(maxStr = it) },
                                isDark = isDark,
                                modifier = Modifier.fillMaxWidth(),
                                variant = DsTextFieldVariant.Threshold,
                                textStyle = MaterialTheme.typography.bodySmall.copy(color = DS.textPrimary(isDark)),
                                isError = threshError.flagsMaxField(filter.maxStr),
                            )
                        }
                    }
                    // One line of text explains the error, using the localized minimum and maximum
                    // labels so the message names the field to fix.
                    if (threshError != null) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            thresholdTextErrorMessage(
                                threshError,
                                t(TrKey.COMMON_MINIMUM),
                                t(TrKey.COMMON_MAXIMUM),
                            ),
                            style = MaterialTheme.typography.labelSmall,
                            color = DS.red600,
                        )
                    }
                }
            }
        }
    }
}

// Content of the ReportPreparePanel column: title, metadata, sections, channels, extra columns,
// threshold filters, sessions, time range and export. The section bodies for channels, filters
// and time range, and the template builders, are the helpers channelsContent,
// ReportPreparePanelInnerContent, reportPreparePanelTimeSection,
// templateFromInputs and applyTemplate.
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
    channels: List<Pair<String, String>>,
    channelSelected: MutableList<Boolean>,
    channelFilters: MutableList<ChannelFilter>,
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
    thresholdErrors: List<ThresholdTextError?>,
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
        // The title appears only in the standalone card. After it, the template toolbar receives
        // two remembered lambdas: captureReportSetup is keyed on each input templateFromInputs
        // reads, and applyReportSetup on each callback, list and range applyTemplate uses, so
        // neither lambda works with values older than the last change of its keys.
        if (!embeddedInSection) {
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
            onStatusMessage = onStatusMessage,
            captureReportSetup = remember(
                timeFilterEnabled, timeFrom, timeTo, availableTimeFrom, availableTimeTo,
                includeSummary, includeChart, includeTable, includeViolations,
                includeDerivedDewPoint, canShowDerivedHygro, includeDerivedAbsoluteHumidity,
                channels, channelSelected, channelFilters
            ) {
                { m: ReportMetadataTemplate -> templateFromInputs(
                    timeFilterEnabled, timeFrom, timeTo, availableTimeFrom, availableTimeTo,
                    includeSummary, includeChart, includeTable, includeViolations,
                    includeDerivedDewPoint, includeDerivedAbsoluteHumidity,
                    channels, channelSelected, channelFilters, canShowDerivedHygro, m) }
            },
            applyReportSetup = remember(
                onIncludeSummary, onIncludeChart, onIncludeTable, onIncludeViolations,
                canShowDerivedHygro, onIncludeDerivedDewPoint, onIncludeDerivedAbsoluteHumidity,
                channels, channelSelected, channelFilters, availableTimeFrom, availableTimeTo,
                onTimeFilterEnabled, onTimeFrom, onTimeTo
            ) { { m: ReportMetadataTemplate -> applyTemplate(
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
            executorPlaceholder = remember { defaultAuditOperator() },
            docName = docName,
            onDocName = onDocName
        )
        Spacer(Modifier.height(10.dp))

        // ── Section toggles ──────────────────────────────────────────────────
        InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
            // The four section toggles are built from label, value and callback triples, so they
            // share one row layout and each checkbox writes straight to its own callback.
            Text(t(TrKey.REPORT_SECTIONS), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold, color = DS.textMuted(isDark), modifier = Modifier.padding(bottom = 6.dp))
            listOf(
                Triple(t(TrKey.REPORT_SECTION_SUMMARY), includeSummary, onIncludeSummary),
                Triple(t(TrKey.REPORT_SECTION_CHART), includeChart, onIncludeChart),
                Triple(t(TrKey.REPORT_SECTION_DATA_TABLE), includeTable, onIncludeTable),
                Triple(t(TrKey.REPORT_SECTION_VIOLATIONS), includeViolations, onIncludeViolations)
            ).forEach { (label, checked, onChk) ->
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    DsCheckbox(checked = checked, onCheckedChange = onChk, modifier = Modifier.size(20.dp), isDark = isDark)
                    Spacer(Modifier.width(6.dp))
                    Text(label, style = MaterialTheme.typography.bodySmall, color = if (isDark) Color.White else DS.textPrimaryLight)
                }
            }
        }
        Spacer(Modifier.height(10.dp))

        // ── Channel selection ────────────────────────────────────────────────
        if (channels.isNotEmpty()) {
            InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
                channelsContent(
                    isDark = isDark, channels = channels, anyChannelSelected = anyChannelSelected,
                    channelSelected = channelSelected, channelFilters = channelFilters)
            }
            Spacer(Modifier.height(10.dp))
        }

        // ── Derived columns ──────────────────────────────────────────────────
        if (canShowDerivedHygro) {
            InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
                Text(t(TrKey.REPORT_EXTRA_COLUMNS), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold, color = DS.textMuted(isDark), modifier = Modifier.padding(bottom = 6.dp))
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    DsCheckbox(checked = includeDerivedDewPoint, onCheckedChange = onIncludeDerivedDewPoint, modifier = Modifier.size(20.dp), isDark = isDark)
                    Spacer(Modifier.width(6.dp))
                    Text(t(TrKey.REPORT_DERIVED_TD_COL), style = MaterialTheme.typography.bodySmall, color = if (isDark) Color.White else DS.textPrimaryLight)
                    Spacer(Modifier.width(4.dp))
                    HoverInfoIcon(dewPointInfo, isDark)
                }
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    DsCheckbox(checked = includeDerivedAbsoluteHumidity, onCheckedChange = onIncludeDerivedAbsoluteHumidity, modifier = Modifier.size(20.dp), isDark = isDark)
                    Spacer(Modifier.width(6.dp))
                    Text(t(TrKey.REPORT_DERIVED_AH_COL), style = MaterialTheme.typography.bodySmall, color = if (isDark) Color.White else DS.textPrimaryLight)
                }
            }
            Spacer(Modifier.height(10.dp))
        }

        // ── Threshold filters ────────────────────────────────────────────────
        InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
            // Always present, even without channels, because the inner content then shows the hint
            // to load data.
            ReportPreparePanelInnerContent(
                channels = channels, isDark = isDark, deviceHasHazard = deviceHasHazard,
                onApplyFiltersFromDevice = onApplyFiltersFromDevice, channelFilters = channelFilters,
                channelSelected = channelSelected, thresholdErrors = thresholdErrors)
        }
        Spacer(Modifier.height(10.dp))

        // ── Session selector ──────────────────────────────────────────────────
        InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
            Text(t(TrKey.REPORT_SESSIONS_IN_REPORT), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold, color = DS.textMuted(isDark), modifier = Modifier.padding(bottom = 6.dp))
            // A count of zero means no session was picked, and the report then covers all
            // sessions.
            val sessionSummary = when {
                selectedSessionCount == 0 -> t(TrKey.REPORT_ALL_SESSIONS)
                else -> t(TrKey.DATA_SELECTED_COUNT, selectedSessionCount)
            }
            // A total of zero is read as a list that has not been loaded yet, not as a recording
            // without sessions.
            val availableHint = when {
                totalSessionCount > 0 -> t(TrKey.REPORT_AVAILABLE_FMT, totalSessionCount)
                else -> t(TrKey.REPORT_SESSION_LIST_NOT_LOADED)
            }
            Text(
                sessionSummary,
                style = MaterialTheme.typography.bodySmall,
                color = if (isDark) Color.White else DS.textPrimaryLight
            )
            Text(
                availableHint,
                style = MaterialTheme.typography.labelSmall,
                color = DS.textMuted(isDark),
                modifier = Modifier.padding(top = 2.dp, bottom = 8.dp)
            )
            SecondaryButton(
                text = t(TrKey.REPORT_CHOOSE_SESSIONS),
                onClick = onPickSessions,
                isDark = isDark,
                modifier = Modifier.fillMaxWidth()
            )
        }
        Spacer(Modifier.height(10.dp))

        // ── Time range ────────────────────────────────────────────────────────
        InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
            // The container's ColumnScope is passed in as scope, so the time section lays out its
            // rows inside this container.
            reportPreparePanelTimeSection(
                timeFilterEnabled = timeFilterEnabled, isDark = isDark, interval = interval,
                availableTimeFrom = availableTimeFrom, availableTimeTo = availableTimeTo,
                timeTo = timeTo, timeFrom = timeFrom, onTimeFrom = onTimeFrom, onTimeTo = onTimeTo,
                onTimeFilterEnabled = onTimeFilterEnabled, scope = this)
        }
        Spacer(Modifier.height(12.dp))

        // ── Export & generate buttons ──────────────────────────────────────────
        if (showExportSection) {
            Spacer(Modifier.height(14.dp))
            if (!embeddedInSection) {
                HorizontalDivider(color = DS.border(isDark).copy(alpha = 0.45f))
                Spacer(Modifier.height(10.dp))
            }
            Column(modifier = exportSectionModifier) {
                Text(t(TrKey.REPORT_EXPORT_SECTION), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold, color = DS.textMuted(isDark))
                // The error text sits above the buttons, while canExport disables each of them, so
                // the user sees why export is blocked.
                if (exportError != null) {
                    Spacer(Modifier.height(6.dp))
                    Text(t(exportError), style = MaterialTheme.typography.labelSmall, color = DS.red600)
                }

                Spacer(Modifier.height(8.dp))
                // The compact layout puts the four buttons in two rows inside a centred column at
                // most 440dp wide; the normal layout stacks PDF and HTML at full width over an XLS
                // and CSV row. In both, the HTML button calls onGenerate; only the normal layout
                // localizes its label.
                if (compactExportButtons) {
                    // Компактный вариант: две строки кнопок в колонке шириной до 440dp
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Column(
                            modifier = Modifier.widthIn(max = 440.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            PrimaryButton(
                                text = t(TrKey.REPORT_GENERATE_PDF),
                                onClick = onExportPdf,
                                modifier = Modifier.weight(1f), enabled = canExport,
                            )
                            SecondaryButton(
                                "HTML",
                                onGenerate,
                                isDark,
                                Modifier.weight(1f),
                                enabled = canExport
                            )
                        }
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            SecondaryButton("XLS", onExportXls, isDark, Modifier.weight(1f), enabled = canExport)
                            SecondaryButton("CSV", onExportCsv, isDark, Modifier.weight(1f), enabled = canExport)
                        }
                        }
                    }
                } else {
                    // Обычный вариант: PDF и HTML на всю ширину, XLS и CSV в одной строке
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    PrimaryButton(
                        text = t(TrKey.REPORT_GENERATE_PDF),
                        onClick = onExportPdf,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = canExport,
                    )
                    SecondaryButton(
                        text = t(TrKey.REPORT_GENERATE_HTML),
                        onClick = onGenerate,
                        isDark = isDark,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = canExport
                    )
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        SecondaryButton(
                            "XLS",
                            onExportXls,
                            isDark,
                            Modifier.weight(1f),
                            enabled = canExport
                        )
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

// ─── Сессии и диапазон данных ───
// Channel choice, threshold filters, the session choice and the time range of the report. The
// lists are edited in place, as in the panel body.
@Composable
internal fun ReportDataSection(
    channels: List<Pair<String, String>>,
    channelFilters: MutableList<ChannelFilter>,
    channelSelected: MutableList<Boolean>,
    timeFilterEnabled: Boolean,
    onTimeFilterEnabled: (Boolean) -> Unit,
    timeFrom: String,
    onTimeFrom: (String) -> Unit,
    timeTo: String,
    onTimeTo: (String) -> Unit,
    availableTimeFrom: String,
    availableTimeTo: String,
    selectedSessionCount: Int,
    totalSessionCount: Int,
    onPickSessions: () -> Unit,
    embeddedInSection: Boolean,
    deviceHasHazard: Boolean,
    onApplyFiltersFromDevice: () -> Unit,
) {
    // Reads the dark theme flag from the composition local rather than taking it as a parameter.
    val isDark = LocalThemeIsDark.current.value
    // Computed here with the same rules as in ReportPreparePanel, so the field highlights in this
    // section agree with the export error computed there from the same lists.
    val anyChannelSelected = channels.isEmpty() || channelSelected.take(channels.size).any { it }
    val thresholdErrors = channels.mapIndexed { index, (_, unit) ->
        val f = channelFilters.getOrNull(index) ?: return@mapIndexed null
        if (!f.enabled || !(channelSelected.getOrNull(index) ?: true)) return@mapIndexed null
        validateThresholdTexts(f.minStr, f.maxStr, unit)
    }
    // Remembered with the same keys as in ReportPreparePanel; the time section reads the parsed
    // bounds, the allowed ranges and the error from it.
    val interval = remember(timeFrom, timeTo, availableTimeFrom, availableTimeTo) {
        ReportIntervalInput(timeFrom, timeTo, availableTimeFrom, availableTimeTo)
    }
    // Embedded in a host section the blocks sit closer together.
    val gap = if (embeddedInSection) 6.dp else 10.dp
    // Spacing comes from spacedBy(gap) on this column instead of Spacers between the blocks.
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(gap)) {
        if (channels.isNotEmpty()) {
            InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
                channelsContent(
                    isDark = isDark, channels = channels, anyChannelSelected = anyChannelSelected,
                    channelSelected = channelSelected, channelFilters = channelFilters)
            }
        }
        InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
            ReportPreparePanelInnerContent(
                channels = channels, isDark = isDark, deviceHasHazard = deviceHasHazard,
                onApplyFiltersFromDevice = onApplyFiltersFromDevice, channelFilters = channelFilters,
                channelSelected = channelSelected, thresholdErrors = thresholdErrors)
        }
        InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
            Text(t(TrKey.REPORT_SESSIONS_IN_REPORT), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold, color = DS.textMuted(isDark), modifier = Modifier.padding(bottom = 6.dp))
            // Zero chosen sessions means every session goes into the report.
            Text(
                if (selectedSessionCount == 0) t(TrKey.REPORT_ALL_SESSIONS) else t(TrKey.DATA_SELECTED_COUNT, selectedSessionCount),
                style = MaterialTheme.typography.bodySmall,
                color = if (isDark) Color.White else DS.textPrimaryLight
            )
            Text(
                if (totalSessionCount > 0) t(TrKey.REPORT_AVAILABLE_FMT, totalSessionCount) else t(TrKey.REPORT_SESSION_LIST_NOT_LOADED),
                style = MaterialTheme.typography.labelSmall,
                color = DS.textMuted(isDark),
                modifier = Modifier.padding(top = 2.dp, bottom = 8.dp)
            )
            SecondaryButton(
                text = t(TrKey.REPORT_CHOOSE_SESSIONS),
                onClick = onPickSessions,
                isDark = isDark,
                modifier = Modifier.fillMaxWidth()
            )
        }
        InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
            reportPreparePanelTimeSection(
                timeFilterEnabled = timeFilterEnabled, isDark = isDark, interval = interval,
                availableTimeFrom = availableTimeFrom, availableTimeTo = availableTimeTo,
                timeTo = timeTo, timeFrom = timeFrom, onTimeFrom = onTimeFrom, onTimeTo = onTimeTo,
                onTimeFilterEnabled = onTimeFilterEnabled, scope = this)
        }
    }
}

// Time range block: the switch for the report interval, the period presets and the two bounds.
// A bound is typed as text or picked with the date dialog followed by the time dialog; either way
// the preset switches to "custom".
@Composable
private fun reportPreparePanelTimeSection(
    timeFilterEnabled: Boolean,
    isDark: Boolean,
    interval: ReportIntervalInput,
    availableTimeFrom: String,
    availableTimeTo: String,
    timeTo: String,
    timeFrom: String,
    onTimeFrom: (String) -> Unit,
    onTimeTo: (String) -> Unit,
    onTimeFilterEnabled: (Boolean) -> Unit,
    scope: ColumnScope,
) = with(scope) {
    // These states are remembered at this call site: they survive recomposition but start over,
    // with no preset override and all dialogs closed, when the section leaves the composition.
    val presetModeOverride = remember { mutableStateOf<String?>(null) }
    val presetExpanded = remember { mutableStateOf(false) }
    val showPickFromDate = remember { mutableStateOf(false) }
    val showPickFromTime = remember { mutableStateOf(false) }
    val pendingPickFromDate = remember { mutableStateOf<LocalDate?>(null) }
    val showPickToDate = remember { mutableStateOf(false) }
    val showPickToTime = remember { mutableStateOf(false) }
    val pendingPickToDate = remember { mutableStateOf<LocalDate?>(null) }
    // Both are null when the interval has no recording range; the hour presets then only reset the
    // label, and the dialogs fall back to the current time or midnight.
    val availableFrom = interval.recording?.start
    val availableTo = interval.recording?.endInclusive

    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        DsCheckbox(checked = timeFilterEnabled, onCheckedChange = onTimeFilterEnabled, modifier = Modifier.size(20.dp), isDark = isDark)
        Spacer(Modifier.width(6.dp))
        Text(t(TrKey.REPORT_SET_INTERVAL), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold, color = DS.textMuted(isDark))
    }
    // The available range is shown whenever either bound is known, even with the time filter off,
    // so the user sees what the interval could cover.
    if (availableTimeFrom.isNotBlank() || availableTimeTo.isNotBlank()) {
        Text(
            "${t(TrKey.REPORT_AVAILABLE_RANGE_PREFIX)}$availableTimeFrom — $availableTimeTo",
            style = MaterialTheme.typography.labelSmall,
            color = DS.textMuted(isDark),
            modifier = Modifier.padding(top = 4.dp)
        )
    }
    // Everything below, including the dialogs, exists only while the time filter is on.
    if (!timeFilterEnabled) return@with

    Spacer(Modifier.height(8.dp))
    Box {
        // The label reads the custom text only when the override is "custom"; every other preset
        // clears the override, so the label returns to the measurement period.
        SecondaryButton(
            text = if (presetMode(presetModeOverride) == "custom") t(TrKey.REPORT_PERIOD_CUSTOM) else t(TrKey.REPORT_MEASUREMENT_PERIOD),
            onClick = { setPresetExpanded(presetExpanded, true) },
            isDark = isDark,
            modifier = Modifier.fillMaxWidth()
        )
        DropdownMenu(
            expanded = getPresetExpanded(presetExpanded),
            onDismissRequest = { setPresetExpanded(presetExpanded, false) },
        ) {
            presetMenuItems(
                presetModeOverride = presetModeOverride,
                onTimeFrom = onTimeFrom,
                availableTimeFrom = availableTimeFrom,
                onTimeTo = onTimeTo,
                availableTimeTo = availableTimeTo,
                availableTo = availableTo,
                availableFrom = availableFrom,
                isDark = isDark,
                presetExpanded = presetExpanded,
            )
        }
    }
    Spacer(Modifier.height(8.dp))
    // Typing marks the bound custom, the pick button opens the date dialog, and the reset button
    // copies the available start.
    ReportIntervalBoundField(
        label = t(TrKey.REPORT_FROM_DATETIME_LABEL),
        value = timeFrom,
        onValueChange = { onTimeFromCustom(onTimeFrom, presetModeOverride, it) },
        onPick = { setShowPickFromDate(showPickFromDate, true) },
        onReset = { applyAvailableFrom(availableTimeFrom, onTimeFrom, presetModeOverride) },
        isDark = isDark,
    )
    Spacer(Modifier.height(6.dp))
    ReportIntervalBoundField(
        label = t(TrKey.REPORT_TO_DATETIME_LABEL),
        value = timeTo,
        onValueChange = { onTimeToCustom(onTimeTo, presetModeOverride, it) },
        onPick = { setShowPickToDate(showPickToDate, true) },
        onReset = { applyAvailableTo(availableTimeTo, onTimeTo, presetModeOverride) },
        isDark = isDark,
    )
    // The interval error is shown under the fields whenever the filter is on, the same key that
    // ReportPreparePanel turns into an export error.
    interval.error?.let { err ->
        Spacer(Modifier.height(6.dp))
        Text(t(err), style = MaterialTheme.typography.labelSmall, color = DS.red600)
    }

    // Date first, then the time of day for that date.
    val zone = ZoneId.systemDefault()
    if (getShowPickFromDate(showPickFromDate)) {
        // The date choice is limited to the days of interval.startRange in the system zone; both
        // limits are null when that range is null.
        val range = interval.startRange
        LocalDatePickerDialog(
            initialDate = (interval.start ?: availableFrom ?: Instant.now()).atZone(zone).toLocalDate(),
            minSelectableDate = range?.start?.atZone(zone)?.toLocalDate(),
            maxSelectableDate = range?.endInclusive?.atZone(zone)?.toLocalDate(),
            isDark = isDark,
            onDismiss = { setShowPickFromDate(showPickFromDate, false) },
            onDateConfirmed = { d ->
                setShowPickFromDate(showPickFromDate, false)
                setPendingPickFromDate(pendingPickFromDate, d)
                setShowPickFromTime(showPickFromTime, true)
            },
        )
    }
    val fromDate = getPendingPickFromDate(pendingPickFromDate)
    // The time limits apply only on the days where the recording starts or ends. Example: a
    // recording from 22:00 one day to 06:00 the next; picking the first day gives a minimum of
    // 22:00 and no maximum, the second day a maximum of 06:00 and no minimum, and any day in
    // between has no limits.
    if (getShowPickFromTime(showPickFromTime) && fromDate != null) {
        ReportTimeSecondsWheelDialog(
            initialTime = (interval.start ?: availableFrom)?.atZone(zone)?.toLocalTime() ?: LocalTime.MIDNIGHT,
            minTimeInclusive = availableFrom?.atZone(zone)?.takeIf { it.toLocalDate() == fromDate }?.toLocalTime(),
            maxTimeInclusive = availableTo?.atZone(zone)?.takeIf { it.toLocalDate() == fromDate }?.toLocalTime(),
            isDark = isDark,
            onDismiss = { dismissFromTimePick(showPickFromTime, pendingPickFromDate) },
            onConfirm = { time ->
                onFromTimePicked(fromDate, onTimeFrom, presetModeOverride, showPickFromTime, pendingPickFromDate, time)
            },
        )
    }
    // The "to" bound mirrors the "from" flow, using endRange, the current end and the last
    // recorded instant.
    if (getShowPickToDate(showPickToDate)) {
        val range = interval.endRange
        LocalDatePickerDialog(
            initialDate = (interval.end ?: availableTo ?: Instant.now()).atZone(zone).toLocalDate(),
            minSelectableDate = range?.start?.atZone(zone)?.toLocalDate(),
            maxSelectableDate = range?.endInclusive?.atZone(zone)?.toLocalDate(),
            isDark = isDark,
            onDismiss = { setShowPickToDate(showPickToDate, false) },
            onDateConfirmed = { d ->
                setShowPickToDate(showPickToDate, false)
                setPendingPickToDate(pendingPickToDate, d)
                setShowPickToTime(showPickToTime, true)
            },
        )
    }
    val toDate = getPendingPickToDate(pendingPickToDate)
    if (getShowPickToTime(showPickToTime) && toDate != null) {
        // Same limit rule as for the start: each limit applies only when the recording starts or
        // ends on the picked day.
        ReportTimeSecondsWheelDialog(
            initialTime = (interval.end ?: availableTo)?.atZone(zone)?.toLocalTime() ?: LocalTime.MIDNIGHT,
            minTimeInclusive = availableFrom?.atZone(zone)?.takeIf { it.toLocalDate() == toDate }?.toLocalTime(),
            maxTimeInclusive = availableTo?.atZone(zone)?.takeIf { it.toLocalDate() == toDate }?.toLocalTime(),
            isDark = isDark,
            onDismiss = { dismissToTimePick(showPickToTime, pendingPickToDate) },
            onConfirm = { time ->
                onToTimePicked(toDate, onTimeTo, presetModeOverride, showPickToTime, pendingPickToDate, time)
            },
        )
    }
}

// One bound of the interval: its label, the text field, and buttons for the pickers and for the
// available bound.
@Composable
private fun ReportIntervalBoundField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    onPick: () -> Unit,
    onReset: () -> Unit,
    isDark: Boolean,
) {
    Text(label, style = MaterialTheme.typography.labelSmall, color = DS.textMuted(isDark), modifier = Modifier.padding(bottom = 2.dp))
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The field has no error state of its own; interval errors are shown as a single line
        // below both bounds.
        DsCompactOutlinedField(
            value = value,
            onValueChange = onValueChange,
            isDark = isDark,
            modifier = Modifier.weight(1f),
            textStyle = MaterialTheme.typography.bodySmall.copy(color = DS.textPrimary(isDark)),
        )
        // Opens the date dialog for this bound through onPick; the time dialog follows once a date
        // is confirmed.
        TextButton(onClick = onPick) {
            Text("…", style = MaterialTheme.typography.labelSmall)
        }
        // Sets the bound back to the available value through onReset, which also marks the preset
        // mode custom.
        TextButton(onClick = onReset) {
            Text("⟲", style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** Report metadata field: a label and a one-line input, like the document field above. */
@Composable
private fun MetaField(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value, onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true, modifier = Modifier.fillMaxWidth(),
        textStyle = MaterialTheme.typography.bodySmall,
    )
}
