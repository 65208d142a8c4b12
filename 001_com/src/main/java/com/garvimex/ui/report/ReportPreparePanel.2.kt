/*
 * Converts between the report-preparation panel's inputs and a ReportMetadataTemplate, sets the
 * time range from presets, and draws a large page preview card. templateFromInputs reads the
 * toggles, time fields and channel state lists into a copy of a base template. applyTemplate sends
 * a template's non-null values back out through setter callbacks and the channel state lists. The
 * range helpers all clear presetModeOverride, set the from/to text where the available bounds
 * allow, and close the preset menu through presetExpanded. LargePreviewPanel stacks a title, notes
 * and preview rectangles on a white page.
 */
package com.garvimex.ui.report

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garvimex.reports.ReportIntervalPreset
import com.garvimex.reports.applyTemplateChannels
import com.garvimex.reports.captureTemplateChannels
import com.garvimex.reports.formatReportIntervalInput
import com.garvimex.reports.parseReportIntervalInputStrict
import com.garvimex.reports.ReportMetadataTemplate
import java.time.Instant

/**
 * Builds the result with base.copy, so any template field not named below keeps the value it had
 * in base.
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
    channelSelected: SnapshotStateList<Boolean>,
    channelFilters: SnapshotStateList<String>,
    canShowDerivedHygro: Boolean,
    base: ReportMetadataTemplate
): ReportMetadataTemplate {
    // With the filter on, all four strings are parsed strictly and a failed parse becomes null
    // before detect runs; if detect returns no preset the id "custom" is stored, and with the
    // filter off intervalPreset is null.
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
    // Only the first element of each channel pair is used as the channel key here; the second is
    // ignored.
    val shownChannels = channels.map { it.first }
    val capturedChannels = captureTemplateChannels(
        shownChannels,
        channelSelected,
        channelFilters
    )
    // An empty capture is stored as null rather than an empty list, so a template with no captured
    // channels carries no channel data.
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
 * Pushes a template into the panel in a fixed order: content toggles, hygrometry toggles,
 * channels, then time range. A null template field leaves the matching control as it is.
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
    channelSelected: SnapshotStateList<Boolean>,
    channelFilters: SnapshotStateList<String>,
    tpl: ReportMetadataTemplate
) {
    tpl.includeSummary?.let(onIncludeSummary)
    tpl.includeChart?.let(onIncludeChart)
    tpl.includeTable?.let(onIncludeTable)
    tpl.includeViolations?.let(onIncludeViolations)
    // Derived hygrometry toggles are only applied when that group can be shown.
    if (canShowDerivedHygro) {
        tpl.includeDewPoint?.let(onIncludeDerivedDewPoint)
        tpl.includeAbsoluteHumidity?.let(onIncludeDerivedAbsoluteHumidity)
    }
    // The saved channels are matched against the channel keys currently shown, using the same
    // first-of-pair keys that templateFromInputs captures.
    tpl.channels?.let { saved ->
        applyTemplateChannels(
            saved,
            channels.map { it.first },
            channelSelected,
            channelFilters
        )
    }
    // The range is rewritten only when the preset id resolves and both available bounds parse.
    // Otherwise the filter switch and time fields are left unchanged.
    val preset = ReportIntervalPreset.byId(tpl.intervalPreset)
    val availableFrom = parseReportIntervalInputStrict(availableTimeFrom)
    val availableTo = parseReportIntervalInputStrict(availableTimeTo)
    if (preset != null && availableFrom != null && availableTo != null) {
        onTimeFilterEnabled(true)
        // From becomes preset.startEpoch(availableFrom, availableTo) in epoch seconds and To
        // becomes the end of the available data, so a preset always ends at the latest sample.
        onTimeFrom(formatReportIntervalInput(Instant.ofEpochSecond(preset.startEpoch(availableFrom.epochSecond, availableTo.epochSecond))))
        onTimeTo(formatReportIntervalInput(availableTo))
    }
}

/**
 * Resets to the full available range by copying the two available strings into the fields
 * unchanged, without parsing them.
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
 * Sets From to one hour (3600 s) before availableTo, clamped to availableFrom. Example: available
 * 10:00–12:30 gives 11:30–12:30, but available 12:10–12:30 gives 12:10–12:30. If either bound is
 * null, only the override is cleared and the menu closed.
 */
private fun applyLastHourPreset(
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
        onTimeFrom(formatReportIntervalInput(Instant.ofEpochSecond(maxOf(start.epochSecond, end.epochSecond - 3600L))))
        onTimeTo(formatReportIntervalInput(end))
    }
    presetExpanded.value = false
}

/**
 * Same as the one-hour preset with a 3 × 3600 = 10800 s window, still clamped so From never
 * precedes availableFrom.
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
 * Same clamping rule with a 6 × 3600 = 21600 s window. For data spanning only two hours, From
 * becomes availableFrom.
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
 * Shows the title, then the notes or a fallback line, then a white page. Every rect is drawn by
 * ReportPreviewRect with the same frameRequest passed through unchanged.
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
            // Each note gets its own bullet line. The fixed fallback text appears only when the
            // list is empty.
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
                // Clipping before background makes the white fill follow the 6 dp rounded corners,
                // and the border uses the same shape so its outline matches.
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
