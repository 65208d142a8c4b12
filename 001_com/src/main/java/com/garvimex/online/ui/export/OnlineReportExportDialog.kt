/*
 * A three-step Compose dialog for exporting an online monitoring report: identity metadata first,
 * then channels, thresholds, report sections and the time interval, then a summary with one save
 * button per format. OnlineReportExportDialog remembers all wizard state and passes it down as
 * MutableState holders, so ExportDialogContent, OnlineExportIntervalSection and the preset helpers
 * write straight into that shared state. The step counter decides both the body and the footer
 * buttons, and the Back and Next buttons move between steps. A save button launches exportReport
 * in the dialog's coroutine scope. exportReport checks the channel selection, snapshots the
 * holders into ReportSettings through buildSettings, asks for a target file on the IO dispatcher
 * and hands the result to ReportExportController. channelSelected and channelFilters are the
 * caller's own lists, changed in place by index, so the caller sees every toggle and threshold
 * edit.
 */
package com.garvimex.online.ui.export

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.garvimex.I18n
import com.garvimex.LocalAppLanguage
import com.garvimex.ReportExportNaming
import com.garvimex.TrKey
import com.garvimex.audit.defaultAuditOperator
import com.garvimex.common.AppLanguage
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.common.ReportFileNameProfile
import com.garvimex.common.parseDateTimeFlexible
import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.pickSaveReportFile
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.MaskedReportDateTimeField
import com.garvimex.reports.ReportExportController
import com.garvimex.reports.ReportRangeDatePickerDialog
import com.garvimex.reports.ReportSettings
import com.garvimex.reports.ReportTimeSecondsWheelDialog
import com.garvimex.reports.canonicalizeReportIntervalWire
import com.garvimex.reports.detectDerivedHygroConfigFromChannels
import com.garvimex.reports.dewPointCalculationDescription
import com.garvimex.reports.formatReportIntervalInput
import com.garvimex.reports.isPdfReportGenerationSupported
import com.garvimex.reports.parseReportIntervalWire
import com.garvimex.reports.reportIntervalError
import com.garvimex.reports.reportWireFromDateAndTime
import com.garvimex.reports.resolveReportExecutor
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.DsExposedDropdownMenu
import com.garvimex.theme.DsTextFieldVariant
import com.garvimex.theme.HoverInfoIcon
import com.garvimex.theme.InnerContainer
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton
import com.garvimex.ui.report.ReportExportKind
import com.garvimex.ui.report.ReportMetadataIdentityFields
import com.garvimex.ui.report.selectedRawChannelIndexes
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.comparisons.maxOf
import kotlin.comparisons.minOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_arrow_back
import norvonix.common.generated.resources.ic_close
import org.jetbrains.compose.resources.painterResource

/**
 * Renders nothing while visible is false; otherwise it remembers the wizard state and shows a
 * dimmed full-window scrim with a right-aligned panel that slides in. State keyed on appLang
 * (document, object and organization names) goes back to the localized defaults when the language
 * changes, which drops typed text. State keyed on defaultTimeFrom or defaultTimeTo resets the
 * interval the same way. onExported receives the absolute path of the written file, and onDismiss
 * is called by the scrim, the close button, back press and a successful export.
 */
@Composable
fun OnlineReportExportDialog(
    visible: Boolean,
    isDark: Boolean,
    reportData: DeviceData,
    device: Device?,
    channelLabels: List<Pair<String, String>>,
    channelFilters: MutableList<ChannelFilter>,
    channelSelected: MutableList<Boolean>,
    defaultTimeFrom: String,
    defaultTimeTo: String,
    onDismiss: () -> Unit,
    onExported: (String) -> Unit,
) {
    // Because this return comes before every remember call, the remembered values below leave the
    // composition while the dialog is hidden, so each opening starts again from the defaults.
    if (!visible) return
    val appLang = LocalAppLanguage.current
    // Step 0 edits identity fields, 1 edits content and interval, and 2 shows the summary and the
    // save buttons; ExportDialogContent treats any value other than 0 or 1 as the summary step.
    val step = remember { mutableIntStateOf(0) }
    // The default document name is looked up for the current language and is re-created when
    // appLang changes; objName and orgName below follow the same rule.
    val docName = remember(appLang) { mutableStateOf(I18n.string(appLang, TrKey.ONLINE_EXPORT_DEFAULT_DOC_NAME)) }
    val objName = remember(appLang) { mutableStateOf(I18n.string(appLang, TrKey.REPORT_DEFAULT_OBJECT_NAME)) }
    val orgName = remember(appLang) { mutableStateOf(I18n.string(appLang, TrKey.REPORT_DEFAULT_ORG_NAME)) }
    // Only used as the placeholder of the executor field; the executor value itself starts empty
    // and is passed through resolveReportExecutor before it is shown in the summary or written to
    // the report.
    val osAccountName = remember { defaultAuditOperator() }
    val executor = remember { mutableStateOf("") }
    val includeSummary = remember { mutableStateOf(true) }
    val includeChart = remember { mutableStateOf(true) }
    val includeTable = remember { mutableStateOf(true) }
    val includeViolations = remember { mutableStateOf(true) }
    // A null result means no derived humidity columns are offered: the checkboxes on step 1 are
    // hidden, and buildSettings forces both derived flags to false whatever their holders contain.
    val derivedHygroConfig = remember(reportData) { detectDerivedHygroConfigFromChannels(reportData.deviceType.channels) }
    val canShowDerivedHygro = derivedHygroConfig != null
    // Hover text for the dew point checkbox; an empty string when there is no derived config.
    val dewPointInfo = remember(derivedHygroConfig, appLang) {
        derivedHygroConfig?.let { dewPointCalculationDescription(it, appLang) }.orEmpty()
    }
    // Keyed on canShowDerivedHygro, so the initial checkbox value comes from the stored display
    // preference only when derived columns are possible. For example, a device without a derived
    // config starts with false here even if the preference is on; the absolute humidity flag below
    // works the same way.
    val includeDerivedDewPoint = remember(canShowDerivedHygro) {
        mutableStateOf(canShowDerivedHygro && DisplayUnitsPrefs.onlineDerivedDewPointEnabled())
    }
    val includeDerivedAbsoluteHumidity = remember(canShowDerivedHygro) {
        mutableStateOf(canShowDerivedHygro && DisplayUnitsPrefs.onlineDerivedAhEnabled())
    }
    // The interval filter starts off. While it is off, step 1 shows the whole-buffer hint, the
    // Next button is never blocked by interval validation and the settings carry timeFilterEnabled
    // false.
    val timeFilterEnabled = remember { mutableStateOf(false) }
    val intervalPreset = remember { mutableStateOf(OnlineExportIntervalPreset.WHOLE_BUFFER) }
    // Canonical wire form of the caller's default bounds. These strings feed the WHOLE_BUFFER
    // preset and the Min/Max buttons, and serve as the available bounds that reportIntervalError
    // checks against.
    val wireDefaultFrom = remember(defaultTimeFrom) { canonicalizeReportIntervalWire(defaultTimeFrom) }
    val wireDefaultTo = remember(defaultTimeTo) { canonicalizeReportIntervalWire(defaultTimeTo) }
    // Editable copies of the bounds, keyed on the same defaults, so a new default from the caller
    // replaces whatever the user had typed.
    val timeFrom = remember(defaultTimeFrom) {
        mutableStateOf(canonicalizeReportIntervalWire(defaultTimeFrom))
    }
    val timeTo = remember(defaultTimeTo) {
        mutableStateOf(canonicalizeReportIntervalWire(defaultTimeTo))
    }
    // Parsed instants of the buffer bounds, which may be null. When either one is null, the
    // LAST_nH presets change nothing, the date pickers cannot open and the range label falls back
    // to the wire strings.
    val availableFrom = remember(defaultTimeFrom) { parseDateTimeFlexible(defaultTimeFrom) }
    val availableTo = remember(defaultTimeTo) { parseDateTimeFlexible(defaultTimeTo) }
    // The message shown above the footer buttons. Step changes clear it, and exportReport sets it
    // when there are no channels or the export throws.
    val exportError = remember { mutableStateOf<String?>(null) }
    // Tied to this composition: export coroutines launched from the save buttons are cancelled if
    // the dialog leaves the composition.
    val scope = rememberCoroutineScope()
    // Decides the layout of step 2: with PDF support PDF is the primary button and HTML a
    // secondary one, without it HTML becomes the primary and no PDF button exists.
    val pdfOk = isPdfReportGenerationSupported()
    // Reset the wizard to its first step and default interval whenever the dialog is shown.
    LaunchedEffect(visible, defaultTimeFrom, defaultTimeTo) {
        if (!visible) return@LaunchedEffect
        step.intValue = 0
        exportError.value = null
        // The wire defaults computed above are restored as they are, and the preset goes back to
        // WHOLE_BUFFER so its label matches the restored range.
        timeFrom.value = wireDefaultFrom
        timeTo.value = wireDefaultTo
        intervalPreset.value = OnlineExportIntervalPreset.WHOLE_BUFFER
    }

    // usePlatformDefaultWidth is false so the scrim can cover the whole window. Back press and
    // outside clicks both end in onDismiss, and so does a click on the scrim Box below.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // panelVisible starts false and the effect flips it to true right after the first
        // composition, so AnimatedVisibility sees a false-to-true change and plays the enter
        // animation; starting at true would show the panel with no animation.
        val panelVisible = remember { mutableStateOf(false) }
        LaunchedEffect(Unit) { panelVisible.value = true }
        // A 55% black scrim over the window; a click on it dismisses the dialog, with no ripple
        // because indication is null.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.55f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // Arrangement.End with 12 dp padding pins the panel to the right edge of the window.
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // The panel fades in over 170 ms while it slides in from half its own width over
                // 220 ms; a 600 dp wide panel, for example, starts 300 dp to the right of its
                // final place.
                AnimatedVisibility(
                    visible = panelVisible.value,
                    enter = fadeIn(animationSpec = tween(170)) +
                        slideInHorizontally(
                            initialOffsetX = { fullWidth -> fullWidth / 2 },
                            animationSpec = tween(220),
                        ),
                ) {
                    // The empty clickable swallows clicks on the panel so they never reach the
                    // scrim's dismiss handler. The panel is 460 to 620 dp wide and fills the
                    // height.
                    Surface(
                        modifier = Modifier
                            .widthIn(min = 460.dp, max = 620.dp)
                            .fillMaxHeight()
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = {},
                            ),
                        shape = Radius.dialogShape,
                        color = DS.surface(isDark),
                        border = BorderStroke(1.dp, DS.border(isDark)),
                        tonalElevation = 0.dp,
                        shadowElevation = 8.dp,
                    ) {
                        // Every holder is passed by reference, so edits made in the step content
                        // land in the state remembered above and survive moving between steps.
                        ExportDialogContent(
                            isDark = isDark,
                            step = step,
                            exportError = exportError,
                            onDismiss = onDismiss,
                            docName = docName,
                            objName = objName,
                            orgName = orgName,
                            osAccountName = osAccountName,
                            channelLabels = channelLabels,
                            canShowDerivedHygro = canShowDerivedHygro,
                            reportData = reportData,
                            device = device,
                            pdfOk = pdfOk,
                            executor = executor,
                            channelSelected = channelSelected,
                            includeDerivedDewPoint = includeDerivedDewPoint,
                            dewPointInfo = dewPointInfo,
                            includeDerivedAbsoluteHumidity = includeDerivedAbsoluteHumidity,
                            channelFilters = channelFilters,
                            includeSummary = includeSummary,
                            includeChart = includeChart,
                            includeTable = includeTable,
                            includeViolations = includeViolations,
                            availableFrom = availableFrom,
                            availableTo = availableTo,
                            wireDefaultFrom = wireDefaultFrom,
                            wireDefaultTo = wireDefaultTo,
                            timeFrom = timeFrom,
                            timeTo = timeTo,
                            timeFilterEnabled = timeFilterEnabled,
                            intervalPreset = intervalPreset,
                            scope = scope,
                            appLang = appLang,
                            onExported = onExported,
                        )
                    }
                }
            }
        }
    }
}

// Read-only interval preset field anchored to its dropdown of interval choices.
@Composable
private fun ExportIntervalFields(
    isDark: Boolean,
    intervalPreset: MutableState<OnlineExportIntervalPreset>,
    presetExpanded: MutableState<Boolean>,
    timeFrom: MutableState<String>,
    wireDefaultFrom: String,
    timeTo: MutableState<String>,
    wireDefaultTo: String,
    availableTo: Instant?,
    availableFrom: Instant?,
    scope: ExposedDropdownMenuBoxScope,
) {
    // Shows the label of the current preset. Because the field is read-only and anchored as
    // PrimaryNotEditable, a tap opens the menu and no text input starts.
    DsCompactOutlinedField(
        value = getIntervalPreset(intervalPreset).label(),
        onValueChange = {},
        isDark = isDark,
        readOnly = true,
        variant = DsTextFieldVariant.Threshold,
        textStyle = MaterialTheme.typography.bodySmall,
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = presetExpanded.isPresetExpanded()) },
        modifier = with(scope) {
            Modifier
                .fillMaxWidth()
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true)
        }
    )
    // Dismissing the menu only collapses it; choosing an entry goes through PresetDropdownItems to
    // onPresetSelected, which also collapses it before applying the preset.
    scope.DsExposedDropdownMenu(
        expanded = presetExpanded.isPresetExpanded(),
        onDismissRequest = { presetExpanded.setPresetExpanded(false) },
        isDark = isDark,
        content = {
            PresetDropdownItems(
                timeFrom = timeFrom,
                wireDefaultFrom = wireDefaultFrom,
                timeTo = timeTo,
                wireDefaultTo = wireDefaultTo,
                availableTo = availableTo,
                availableFrom = availableFrom,
                isDark = isDark,
                presetExpanded = presetExpanded,
                intervalPreset = intervalPreset,
            )
        }
    )
}

/**
 * Accessors over the holders of the picker flags and pending dates. OnlineExportIntervalSection
 * keeps these values in delegated local vars with its own zero-argument dismiss functions; the
 * holder-based versions here work together with onFromTimePicked and onToTimePicked.
 */
private fun isShowPickFromDate(s: MutableState<Boolean>): Boolean = s.value
private fun setShowPickFromDate(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}
private fun isShowPickFromTime(s: MutableState<Boolean>): Boolean = s.value
private fun setShowPickFromTime(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}
private fun pendingPickFromDate(s: MutableState<LocalDate?>): LocalDate? = s.value
private fun setPendingPickFromDate(s: MutableState<LocalDate?>, v: LocalDate?) {
    s.value = v
}
private fun isShowPickToDate(s: MutableState<Boolean>): Boolean = s.value
private fun setShowPickToDate(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}
private fun isShowPickToTime(s: MutableState<Boolean>): Boolean = s.value
private fun setShowPickToTime(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}
private fun pendingPickToDate(s: MutableState<LocalDate?>): LocalDate? = s.value
private fun setPendingPickToDate(s: MutableState<LocalDate?>, v: LocalDate?) {
    s.value = v
}

/**
 * Canonicalizes before storing, so strings from the wheel, the Min/Max defaults and
 * reportWireFromDateAndTime all end in the same wire form.
 */
private fun onTimeFromCustom(timeFrom: MutableState<String>, wire: String) {
    setTimeFrom(timeFrom, canonicalizeReportIntervalWire(wire))
}

private fun onTimeToCustom(timeTo: MutableState<String>, wire: String) {
    setTimeTo(timeTo, canonicalizeReportIntervalWire(wire))
}

/**
 * Closing the time wheel also clears the pending date; the wheel only shows while a pending date
 * exists, so the next pick has to go through the date dialog again.
 */
private fun dismissFromTimePick(
    showPickFromTime: MutableState<Boolean>,
    pendingPickFromDate: MutableState<LocalDate?>,
) {
    setShowPickFromTime(showPickFromTime, false)
    setPendingPickFromDate(pendingPickFromDate, null)
}

private fun dismissToTimePick(
    showPickToTime: MutableState<Boolean>,
    pendingPickToDate: MutableState<LocalDate?>,
) {
    setShowPickToTime(showPickToTime, false)
    setPendingPickToDate(pendingPickToDate, null)
}

// Interval section of the online report export dialog: the interval filter
// switch, the period preset menu and, for a custom period, the from/to
// date-time fields with their pickers and the min/max buttons.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ColumnScope.OnlineExportIntervalSection(
    isDark: Boolean,
    availableFrom: Instant?,
    availableTo: Instant?,
    wireDefaultFrom: String,
    wireDefaultTo: String,
    timeFrom: MutableState<String>,
    timeTo: MutableState<String>,
    timeFilterEnabled: MutableState<Boolean>,
    intervalPreset: MutableState<OnlineExportIntervalPreset>,
) {
    // The checkbox toggles timeFilterEnabled. Unchecking it hides the whole interval UI below but
    // leaves timeFrom and timeTo as they are, so checking it again shows the earlier values.
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DsCheckbox(
            timeFilterEnabled.value,
            { timeFilterEnabled.value = it },
            Modifier.size(20.dp),
            isDark = isDark,
        )
        Spacer(Modifier.width(6.dp))
        Text(
            t(TrKey.REPORT_SET_INTERVAL),
            color = DS.textMuted(isDark),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall,
        )
    }
    // With the filter off, the hint tells that the whole buffer is exported.
    if (!timeFilterEnabled.value) {
        Spacer(Modifier.height(4.dp))
        Text(
            t(TrKey.ONLINE_EXPORT_DEFAULT_BUFFER_HINT),
            color = DS.textMuted(isDark).copy(alpha = 0.65f),
            style = MaterialTheme.typography.labelSmall,
        )
    }
    if (timeFilterEnabled.value) {
        Spacer(Modifier.height(8.dp))
        // The system zone splits a picked date into day bounds and turns instants into the local
        // times of the wheel.
        val zone = ZoneId.systemDefault()
        // Formatted instants are used when both parse; otherwise the raw wire defaults are shown,
        // joined by an em dash.
        val availableRangeLabel =
            if (availableFrom != null && availableTo != null) {
                formatReportIntervalInput(availableFrom) + " \u2014 " + formatReportIntervalInput(availableTo)
            } else {
                "$wireDefaultFrom \u2014 $wireDefaultTo"
            }
        Text(
            t(TrKey.REPORT_AVAILABLE_RANGE_PREFIX) + availableRangeLabel,
            color = DS.textMuted(isDark).copy(alpha = 0.75f),
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(8.dp))
        // Remembered inside the enabled branch, so the menu state is dropped and comes back closed
        // whenever the filter is switched off and on again.
        val presetExpanded = remember { mutableStateOf(false) }
        Text(
            t(TrKey.COMMON_PERIOD),
            modifier = Modifier.padding(bottom = 4.dp),
            color = DS.textMuted(isDark),
            style = MaterialTheme.typography.labelSmall,
        )
        // The preset field and its menu: ExportIntervalFields with PresetDropdownItems, which
        // apply the WHOLE_BUFFER / LAST_1H / LAST_3H / LAST_6H / CUSTOM presets to the from/to fields.
        ExposedDropdownMenuBox(
            expanded = presetExpanded.value,
            onExpandedChange = { presetExpanded.value = it },
        ) {
            ExportIntervalFields(
                isDark = isDark,
                intervalPreset = intervalPreset,
                presetExpanded = presetExpanded,
                timeFrom = timeFrom,
                wireDefaultFrom = wireDefaultFrom,
                timeTo = timeTo,
                wireDefaultTo = wireDefaultTo,
                availableTo = availableTo,
                availableFrom = availableFrom,
                scope = this,
            )
        }
        // Only CUSTOM shows editable fields; the other presets set both bounds in onPresetSelected
        // and keep them hidden. Editing a field here does not change the preset.
        if (intervalPreset.value == OnlineExportIntervalPreset.CUSTOM) {
            Spacer(Modifier.height(10.dp))
            // The from-picker flags are keyed on timeTo.value, since the from cap comes from
            // timeTo; any change to the end bound re-creates them as false and closes an open from
            // picker. The to-picker flags below are keyed on timeFrom.value for the same reason,
            // and the pending dates only reset when the available range changes.
            var showPickFromDate by remember(availableFrom, availableTo, timeTo.value) { mutableStateOf(false) }
            var showPickFromTime by remember(availableFrom, availableTo, timeTo.value) { mutableStateOf(false) }
            var pendingPickFromDate by remember(availableFrom, availableTo) { mutableStateOf<LocalDate?>(null) }
            var showPickToDate by remember(availableFrom, availableTo, timeFrom.value) { mutableStateOf(false) }
            var showPickToTime by remember(availableFrom, availableTo, timeFrom.value) { mutableStateOf(false) }
            var pendingPickToDate by remember(availableFrom, availableTo) { mutableStateOf<LocalDate?>(null) }

            // These local functions shadow the top-level holder-based dismiss helpers of the same
            // name and act on the delegated vars above.
            fun dismissFromTimePick() {
                showPickFromTime = false
                pendingPickFromDate = null
            }

            fun dismissToTimePick() {
                showPickToTime = false
                pendingPickToDate = null
            }

            // The start may not go past the chosen end, the end not before the chosen start.
            val maxForFromInstant =
                if (availableFrom != null && availableTo != null) {
                    val capTo = parseReportIntervalWire(timeTo.value)
                    if (capTo != null) minOf(availableTo, capTo) else availableTo
                } else {
                    null
                }
            val minForToInstant =
                if (availableFrom != null && availableTo != null) {
                    val capFrom = parseReportIntervalWire(timeFrom.value)
                    if (capFrom != null) maxOf(availableFrom, capFrom) else availableFrom
                } else {
                    null
                }
            // False when the buffer range is unknown or the cap lies before the buffer start, for
            // example timeTo at 07:00 with the buffer starting at 08:00. The flag goes to
            // MaskedReportDateTimeField together with the callback that opens the date dialog;
            // canPickTo mirrors it for the end field.
            val canPickFrom =
                availableFrom != null && availableTo != null && maxForFromInstant != null &&
                    !availableFrom.isAfter(maxForFromInstant)
            val canPickTo =
                availableFrom != null && availableTo != null && minForToInstant != null &&
                    !minForToInstant.isAfter(availableTo)

            // Picking is two-stage: the date dialog is bounded to the buffer start and the cap and
            // opens at the current timeFrom, or at the buffer start when that does not parse.
            // Confirming a date stores it as pending, closes the date dialog and opens the time
            // wheel.
            if (showPickFromDate && availableFrom != null && maxForFromInstant != null) {
                ReportRangeDatePickerDialog(
                    parseReportIntervalWire(timeFrom.value) ?: availableFrom,
                    availableFrom,
                    maxForFromInstant,
                    isDark,
                    { showPickFromDate = false },
                    { d ->
                        pendingPickFromDate = d
                        showPickFromDate = false
                        showPickFromTime = true
                    },
                )
            }
            // The wheel's bounds are the picked day intersected with the allowed range; dayEnd is
            // one millisecond before the next midnight. Example: with a buffer from 08:00 on day 1
            // to 14:00 on day 2, picking day 1 allows 08:00 to 23:59:59.999 and picking day 2
            // allows 00:00 to 14:00. Ordering lo and hi keeps min no later than max even when the
            // two ranges do not overlap.
            if (showPickFromTime && pendingPickFromDate != null && availableFrom != null && maxForFromInstant != null) {
                // The null check in the condition does not smart-cast a delegated property, so the
                // value is read again with !!.
                val d = pendingPickFromDate!!
                val dayStart = d.atStartOfDay(zone).toInstant()
                val dayEnd = d.plusDays(1).atStartOfDay(zone).minusNanos(1_000_000).toInstant()
                val allowedMin = maxOf(availableFrom, dayStart)
                val allowedMax = minOf(maxForFromInstant, dayEnd)
                val lo = minOf(allowedMin, allowedMax)
                val hi = maxOf(allowedMin, allowedMax)
                val minT = lo.atZone(zone).toLocalTime()
                val maxT = hi.atZone(zone).toLocalTime()
                // The wheel opens at the time of the current timeFrom, or at the earliest allowed
                // time when timeFrom does not parse.
                val initT = parseReportIntervalWire(timeFrom.value)?.atZone(zone)?.toLocalTime() ?: minT
                ReportTimeSecondsWheelDialog(
                    initT,
                    minT,
                    maxT,
                    isDark,
                    { dismissFromTimePick() },
                    { time ->
                        timeFrom.value =
                            formatReportIntervalInput(d.atTime(time).atZone(ZoneId.systemDefault()).toInstant())
                        dismissFromTimePick()
                    },
                )
            }
            // The end side works the same way, bounded from minForToInstant up to the buffer end
            // and opening at the current timeTo or at that lower bound.
            if (showPickToDate && minForToInstant != null && availableTo != null) {
                ReportRangeDatePickerDialog(
                    parseReportIntervalWire(timeTo.value) ?: minForToInstant,
                    minForToInstant,
                    availableTo,
                    isDark,
                    { showPickToDate = false },
                    { d ->
                        pendingPickToDate = d
                        showPickToDate = false
                        showPickToTime = true
                    },
                )
            }
            // Same bounds computation as for the start, with minForToInstant as the lower limit
            // instead of the buffer start.
            if (showPickToTime && pendingPickToDate != null && minForToInstant != null && availableTo != null) {
                val d = pendingPickToDate!!
                val dayStart = d.atStartOfDay(zone).toInstant()
                val dayEnd = d.plusDays(1).atStartOfDay(zone).minusNanos(1_000_000).toInstant()
                val allowedMin = maxOf(minForToInstant, dayStart)
                val allowedMax = minOf(availableTo, dayEnd)
                val lo = minOf(allowedMin, allowedMax)
                val hi = maxOf(allowedMin, allowedMax)
                val minT = lo.atZone(zone).toLocalTime()
                val maxT = hi.atZone(zone).toLocalTime()
                val initT = parseReportIntervalWire(timeTo.value)?.atZone(zone)?.toLocalTime() ?: minT
                ReportTimeSecondsWheelDialog(
                    initT,
                    minT,
                    maxT,
                    isDark,
                    { dismissToTimePick() },
                    { time ->
                        timeTo.value =
                            formatReportIntervalInput(d.atTime(time).atZone(ZoneId.systemDefault()).toInstant())
                        dismissToTimePick()
                    },
                )
            }

            // Typed text is stored without canonicalization; it is only checked by
            // reportIntervalError, which can disable Next on step 1.
            MaskedReportDateTimeField(
                t(TrKey.REPORT_FROM_DATETIME_LABEL),
                timeFrom.value,
                { timeFrom.value = it },
                isDark,
                canPickFrom,
                { showPickFromDate = true },
            )
            Spacer(Modifier.height(6.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Min sets the start to the buffer start, Max sets it to the buffer end; the pair
                // for the end field below does the same for timeTo.
                SecondaryButton(
                    t(TrKey.REPORT_MIN_SHORT),
                    { timeFrom.value = wireDefaultFrom },
                    isDark,
                    Modifier.weight(1f),
                )
                SecondaryButton(
                    t(TrKey.REPORT_MAX_SHORT),
                    { timeFrom.value = wireDefaultTo },
                    isDark,
                    Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(8.dp))
            MaskedReportDateTimeField(
                t(TrKey.REPORT_TO_DATETIME_LABEL),
                timeTo.value,
                { timeTo.value = it },
                isDark,
                canPickTo,
                { showPickToDate = true },
            )
            Spacer(Modifier.height(6.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                SecondaryButton(
                    t(TrKey.REPORT_MIN_SHORT),
                    { timeTo.value = wireDefaultFrom },
                    isDark,
                    Modifier.weight(1f),
                )
                SecondaryButton(
                    t(TrKey.REPORT_MAX_SHORT),
                    { timeTo.value = wireDefaultTo },
                    isDark,
                    Modifier.weight(1f),
                )
            }
        }
    }
}

// Accessors for the export dialog's remembered state and the function that assembles the report settings.

private fun getPanelVisible(state: MutableState<Boolean>): Boolean = state.value

internal fun setPanelVisible(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun getStep(state: MutableIntState): Int = state.intValue

private fun setStep(state: MutableIntState, v: Int) {
    state.intValue = v
}

internal fun getDocName(state: MutableState<String>): String = state.value

private fun setDocName(state: MutableState<String>, v: String) {
    state.value = v
}

private fun getObjName(state: MutableState<String>): String = state.value

private fun setObjName(state: MutableState<String>, v: String) {
    state.value = v
}

private fun getOrgName(state: MutableState<String>): String = state.value

private fun setOrgName(state: MutableState<String>, v: String) {
    state.value = v
}

private fun getExecutor(state: MutableState<String>): String = state.value

private fun setExecutor(state: MutableState<String>, v: String) {
    state.value = v
}

private fun getIncludeSummary(state: MutableState<Boolean>): Boolean = state.value

private fun setIncludeSummary(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun getIncludeChart(state: MutableState<Boolean>): Boolean = state.value

private fun setIncludeChart(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun getIncludeTable(state: MutableState<Boolean>): Boolean = state.value

private fun setIncludeTable(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun getIncludeViolations(state: MutableState<Boolean>): Boolean = state.value

private fun setIncludeViolations(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun getIncludeDerivedDewPoint(state: MutableState<Boolean>): Boolean = state.value

private fun setIncludeDerivedDewPoint(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun getIncludeDerivedAbsoluteHumidity(state: MutableState<Boolean>): Boolean = state.value

private fun setIncludeDerivedAbsoluteHumidity(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun getTimeFilterEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun setTimeFilterEnabled(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun getIntervalPreset(state: MutableState<OnlineExportIntervalPreset>): OnlineExportIntervalPreset =
    state.value

private fun setIntervalPreset(state: MutableState<OnlineExportIntervalPreset>, v: OnlineExportIntervalPreset) {
    state.value = v
}

private fun getTimeFrom(state: MutableState<String>): String = state.value

private fun setTimeFrom(state: MutableState<String>, v: String) {
    state.value = v
}

private fun getTimeTo(state: MutableState<String>): String = state.value

private fun setTimeTo(state: MutableState<String>, v: String) {
    state.value = v
}

private fun getExportError(state: MutableState<String>): String = state.value

internal fun setExportError(state: MutableState<String>, v: String) {
    state.value = v
}

/**
 * Snapshots the current holder values into ReportSettings at call time. channelFilters is copied
 * with toList, so edits made after the call do not change the settings. Both derived flags are
 * ANDed with canShowDerivedHygro, and the executor text goes through resolveReportExecutor, the
 * same path the summary step uses.
 */
internal fun buildSettings(
    channelSelected: List<Boolean>,
    reportData: DeviceData,
    channelFilters: List<ChannelFilter>,
    canShowDerivedHygro: Boolean,
    device: Device?,
    appLang: AppLanguage,
    docName: MutableState<String>,
    objName: MutableState<String>,
    orgName: MutableState<String>,
    executor: MutableState<String>,
    timeFilterEnabled: MutableState<Boolean>,
    timeFrom: MutableState<String>,
    timeTo: MutableState<String>,
    includeSummary: MutableState<Boolean>,
    includeChart: MutableState<Boolean>,
    includeTable: MutableState<Boolean>,
    includeViolations: MutableState<Boolean>,
    includeDerivedDewPoint: MutableState<Boolean>,
    includeDerivedAbsoluteHumidity: MutableState<Boolean>,
): ReportSettings {
    // uiChannelEntries gives (index, entry) pairs in display order; only the raw indexes are kept,
    // in the same order as the entries of channelSelected.
    val channelIndexes =
        reportData.deviceType
            .uiChannelEntries()
            .map { (index, _) -> index }
    // Turns the per-row checkbox flags into the raw channel indexes of the rows that are selected.
    val selectedChannelIndexes = selectedRawChannelIndexes(channelSelected, channelIndexes)

    return ReportSettings(
        docName = getDocName(docName),
        objectName = getObjName(objName),
        organization = getOrgName(orgName),
        executor = resolveReportExecutor(getExecutor(executor)),
        channelFilters = channelFilters.toList(),
        timeFilterEnabled = getTimeFilterEnabled(timeFilterEnabled),
        timeFrom = getTimeFrom(timeFrom),
        timeTo = getTimeTo(timeTo),
        includeSummary = getIncludeSummary(includeSummary),
        includeChart = getIncludeChart(includeChart),
        includeTable = getIncludeTable(includeTable),
        includeViolations = getIncludeViolations(includeViolations),
        selectedChannelIndexes = selectedChannelIndexes,
        includeDerivedDewPoint = canShowDerivedHygro && getIncludeDerivedDewPoint(includeDerivedDewPoint),
        includeDerivedAbsoluteHumidity =
            canShowDerivedHygro && getIncludeDerivedAbsoluteHumidity(includeDerivedAbsoluteHumidity),
        device = device,
        appLanguage = appLang,
    )
}

// The helpers here build the interval preset menu and apply preset time ranges to the from/to fields.

private fun onPresetSelected(
    presetExpanded: MutableState<Boolean>,
    wireDefaultFrom: String,
    wireDefaultTo: String,
    timeFrom: MutableState<String>,
    timeTo: MutableState<String>,
    intervalPreset: MutableState<OnlineExportIntervalPreset>,
    availableTo: Instant?,
    availableFrom: Instant?,
    p: OnlineExportIntervalPreset,
) {
    // The menu closes first. WHOLE_BUFFER restores the wire defaults, LAST_nH derives the range
    // from the buffer end, and CUSTOM keeps the current bounds so editing starts from the range of
    // the previous preset. The preset is recorded even when applyLastHours leaves the fields
    // untouched because a buffer bound is unknown.
    presetExpanded.setPresetExpanded(false)
    when (p) {
        OnlineExportIntervalPreset.WHOLE_BUFFER -> {
            applyWholeBuffer(
                wireDefaultFrom,
                wireDefaultTo,
                timeFrom,
                timeTo,
            )
            setIntervalPreset(intervalPreset, p)
        }

        OnlineExportIntervalPreset.LAST_1H -> {
            applyLastHours(availableTo, availableFrom, timeFrom, timeTo, 1L)
            setIntervalPreset(intervalPreset, p)
        }

        OnlineExportIntervalPreset.LAST_3H -> {
            applyLastHours(availableTo, availableFrom, timeFrom, timeTo, 3L)
            setIntervalPreset(intervalPreset, p)
        }

        OnlineExportIntervalPreset.LAST_6H -> {
            applyLastHours(availableTo, availableFrom, timeFrom, timeTo, 6L)
            setIntervalPreset(intervalPreset, p)
        }

        OnlineExportIntervalPreset.CUSTOM -> setIntervalPreset(intervalPreset, p)
    }
}

/**
 * One item for each preset, in enum declaration order.
 */
@Composable
private fun ColumnScope.PresetDropdownItems(
    timeFrom: MutableState<String>,
    wireDefaultFrom: String,
    timeTo: MutableState<String>,
    wireDefaultTo: String,
    availableTo: Instant?,
    availableFrom: Instant?,
    isDark: Boolean,
    presetExpanded: MutableState<Boolean>,
    intervalPreset: MutableState<OnlineExportIntervalPreset>,
) {
    OnlineExportIntervalPreset.entries.forEach { p ->
        DropdownMenuItem(
            text = {
                Text(
                    p.label(),
                    style = MaterialTheme.typography.bodySmall,
                    color = DS.textPrimary(isDark),
                )
            },
            onClick = remember(p, timeFrom, wireDefaultFrom, timeTo, wireDefaultTo, availableTo, availableFrom) {
                {
                    onPresetSelected(
                        presetExpanded,
                        wireDefaultFrom,
                        wireDefaultTo,
                        timeFrom,
                        timeTo,
                        intervalPreset,
                        availableTo,
                        availableFrom,
                        p,
                    )
                }
            },
        )
    }
}

/**
 * Builds the wire string from the separate date and time, canonicalizes and stores it, then closes
 * the wheel and clears the pending date; onToTimePicked does the same for the end.
 */
private fun onFromTimePicked(
    d: LocalDate,
    timeFrom: MutableState<String>,
    showPickFromTime: MutableState<Boolean>,
    pendingPickFromDate: MutableState<LocalDate?>,
    t: LocalTime,
) {
    onTimeFromCustom(timeFrom, reportWireFromDateAndTime(d, t))
    dismissFromTimePick(showPickFromTime, pendingPickFromDate)
}

private fun onToTimePicked(
    d: LocalDate,
    timeTo: MutableState<String>,
    showPickToTime: MutableState<Boolean>,
    pendingPickToDate: MutableState<LocalDate?>,
    t: LocalTime,
) {
    onTimeToCustom(timeTo, reportWireFromDateAndTime(d, t))
    dismissToTimePick(showPickToTime, pendingPickToDate)
}

/**
 * The four helpers below route the Min/Max defaults through canonicalization into either bound.
 */
private fun setTimeFromToDefaultFrom(wireDefaultFrom: String, timeFrom: MutableState<String>) {
    onTimeFromCustom(timeFrom, wireDefaultFrom)
}

private fun setTimeFromToDefaultTo(wireDefaultTo: String, timeFrom: MutableState<String>) {
    onTimeFromCustom(timeFrom, wireDefaultTo)
}

private fun setTimeToToDefaultFrom(wireDefaultFrom: String, timeTo: MutableState<String>) {
    onTimeToCustom(timeTo, wireDefaultFrom)
}

private fun setTimeToToDefaultTo(wireDefaultTo: String, timeTo: MutableState<String>) {
    onTimeToCustom(timeTo, wireDefaultTo)
}

/**
 * Stores the wire defaults as they are; they were already canonicalized when remembered.
 */
private fun applyWholeBuffer(
    wireDefaultFrom: String,
    wireDefaultTo: String,
    timeFrom: MutableState<String>,
    timeTo: MutableState<String>,
) {
    setTimeFrom(timeFrom, wireDefaultFrom)
    setTimeTo(timeTo, wireDefaultTo)
}

// Sets the range to the last [hours] hours of the buffer, never starting before the buffer start.
private fun applyLastHours(
    availableTo: Instant?,
    availableFrom: Instant?,
    timeFrom: MutableState<String>,
    timeTo: MutableState<String>,
    hours: Long,
) {
    // An unknown end or start leaves both fields unchanged.
    val end = availableTo ?: return
    val bufStart = availableFrom ?: return
    val endSec = end.epochSecond
    val minSec = bufStart.epochSecond
    // Works in whole epoch seconds and clamps to the buffer start. Example: with a buffer from
    // 09:30 to 10:00, LAST_1H gives 09:00, which is clamped to 09:30; LAST_3H with a buffer from
    // 08:00 to 14:00 gives 11:00 to 14:00.
    val startSec = (endSec - hours * 3600L).coerceAtLeast(minSec)
    val startInst = Instant.ofEpochSecond(startSec)
    setTimeFrom(timeFrom, formatReportIntervalInput(startInst))
    setTimeTo(timeTo, formatReportIntervalInput(end))
}

private fun MutableState<Boolean>.isPresetExpanded(): Boolean =
    value

private fun MutableState<Boolean>.setPresetExpanded(expanded: Boolean) {
    value = expanded
}

/**
 * Body of the three-step online report export dialog: header, step content and action buttons.
 */
@Composable
private fun ExportDialogContent(
    isDark: Boolean,
    step: MutableIntState,
    exportError: MutableState<String?>,
    onDismiss: () -> Unit,
    docName: MutableState<String>,
    objName: MutableState<String>,
    orgName: MutableState<String>,
    osAccountName: String,
    channelLabels: List<Pair<String, String>>,
    canShowDerivedHygro: Boolean,
    reportData: DeviceData,
    device: Device?,
    pdfOk: Boolean,
    executor: MutableState<String>,
    channelSelected: MutableList<Boolean>,
    includeDerivedDewPoint: MutableState<Boolean>,
    dewPointInfo: String,
    includeDerivedAbsoluteHumidity: MutableState<Boolean>,
    channelFilters: MutableList<ChannelFilter>,
    includeSummary: MutableState<Boolean>,
    includeChart: MutableState<Boolean>,
    includeTable: MutableState<Boolean>,
    includeViolations: MutableState<Boolean>,
    availableFrom: Instant?,
    availableTo: Instant?,
    wireDefaultFrom: String,
    wireDefaultTo: String,
    timeFrom: MutableState<String>,
    timeTo: MutableState<String>,
    timeFilterEnabled: MutableState<Boolean>,
    intervalPreset: MutableState<OnlineExportIntervalPreset>,
    scope: CoroutineScope,
    appLang: AppLanguage,
    onExported: (String) -> Unit,
) {
    // Header, divider, scrolling body, divider and footer; the body's weight(1f) takes the
    // remaining height, so the footer buttons stay visible however long the body is.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Back arrow, centered title and close button in one row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both side slots are a fixed 48 dp wide, so the title stays centered whether or not
            // the back button is shown.
            Box(
                modifier = Modifier.width(48.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // Back only appears after the first step; going back also clears any export error.
                if (step.intValue > 0) {
                    IconButton(
                        onClick = { step.intValue = step.intValue - 1; exportError.value = null },
                        modifier = Modifier.size(40.dp),
                    ) {
                        Icon(
                            painter = painterResource(Res.drawable.ic_arrow_back),
                            contentDescription = t(TrKey.COMMON_BACK),
                            tint = DS.textPrimary(isDark),
                        )
                    }
                }
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = t(TrKey.ONLINE_EXPORT_DIALOG_TITLE),
                    style = MaterialTheme.typography.titleMedium,
                    color = DS.textPrimary(isDark),
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                // Steps 0 and 1 have their own subtitles; any other value shows the third-step
                // subtitle.
                val subtitle = when (step.intValue) {
                    0 -> t(TrKey.ONLINE_EXPORT_STEP1_SUBTITLE)
                    1 -> t(TrKey.ONLINE_EXPORT_STEP2_SUBTITLE)
                    else -> t(TrKey.ONLINE_EXPORT_STEP3_SUBTITLE)
                }
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.labelSmall,
                    color = DS.textMuted(isDark),
                    modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
                    textAlign = TextAlign.Center,
                )
            }
            Box(
                modifier = Modifier.width(48.dp),
                contentAlignment = Alignment.CenterEnd,
            ) {
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier.size(40.dp),
                ) {
                    Icon(
                        painter = painterResource(Res.drawable.ic_close),
                        contentDescription = t(TrKey.DATA_CLOSE),
                        tint = DS.textPrimary(isDark),
                    )
                }
            }
        }

        HorizontalDivider(
            color = DS.border(isDark).copy(alpha = 0.35f),
        )

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(vertical = 12.dp),
        ) {
            when (step.intValue) {
                // Step 0: identity fields, with the OS account name as the placeholder of the
                // executor field.
                0 -> ReportMetadataIdentityFields(
                    isDark = isDark,
                    docName = docName.value,
                    onDocName = { docName.value = it },
                    objName = objName.value,
                    onObjName = { objName.value = it },
                    orgName = orgName.value,
                    onOrgName = { orgName.value = it },
                    executor = executor.value,
                    onExecutor = { executor.value = it },
                    executorPlaceholder = osAccountName,
                )
                1 -> {
                    // Without channel labels, the channel, derived column and threshold containers
                    // are all skipped, while the sections and the interval still show.
                    if (channelLabels.isNotEmpty()) {
                        InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
                            Text(
                                text = t(TrKey.REPORT_CHANNELS),
                                style = MaterialTheme.typography.labelSmall,
                                color = DS.textMuted(isDark),
                                modifier = Modifier.padding(bottom = 6.dp),
                                fontWeight = FontWeight.SemiBold,
                            )
                            // A label past the end of channelSelected is shown as checked.
                            // Checking a box writes into the caller's list at the same index.
                            channelLabels.forEachIndexed { idx, (chName, unit) ->
                                val sel = channelSelected.getOrElse(idx) { true }
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 2.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    DsCheckbox(
                                        checked = sel,
                                        onCheckedChange = { channelSelected[idx] = it },
                                        modifier = Modifier.size(20.dp),
                                        isDark = isDark,
                                    )
                                    Spacer(Modifier.width(6.dp))
                                    Text(
                                        text = "$chName ($unit)",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = if (isDark) Color.White else DS.textPrimaryLight,
                                    )
                                }
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        // The derived dew point and absolute humidity checkboxes only appear when
                        // a derived config was detected.
                        if (canShowDerivedHygro) {
                            InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
                                Text(
                                    text = t(TrKey.REPORT_EXTRA_COLUMNS),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = DS.textMuted(isDark),
                                    modifier = Modifier.padding(bottom = 6.dp),
                                    fontWeight = FontWeight.SemiBold,
                                )
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 2.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    DsCheckbox(
                                        checked = includeDerivedDewPoint.value,
                                        onCheckedChange = { includeDerivedDewPoint.value = it },
                                        modifier = Modifier.size(20.dp),
                                        isDark = isDark,
                                    )
                                    Spacer(Modifier.width(6.dp))
                                    Text(
                                        text = t(TrKey.REPORT_DERIVED_TD_COL),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = if (isDark) Color.White else DS.textPrimaryLight,
                                    )
                                    Spacer(Modifier.width(4.dp))
                                    HoverInfoIcon(
                                        text = dewPointInfo,
                                        isDark = isDark,
                                    )
                                }
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 2.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    DsCheckbox(
                                        checked = includeDerivedAbsoluteHumidity.value,
                                        onCheckedChange = { includeDerivedAbsoluteHumidity.value = it },
                                        modifier = Modifier.size(20.dp),
                                        isDark = isDark,
                                    )
                                    Spacer(Modifier.width(6.dp))
                                    Text(
                                        text = t(TrKey.REPORT_DERIVED_AH_COL),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = if (isDark) Color.White else DS.textPrimaryLight,
                                    )
                                }
                                Text(
                                    text = t(TrKey.REPORT_DERIVED_COLUMNS_HINT),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = DS.textMuted(isDark).copy(alpha = 0.7f),
                                    modifier = Modifier.padding(top = 4.dp),
                                )
                            }
                            Spacer(Modifier.height(10.dp))
                        }
                        InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
                            Text(
                                text = t(TrKey.HAZARD_THRESHOLDS_TITLE),
                                style = MaterialTheme.typography.labelSmall,
                                color = DS.textMuted(isDark),
                                modifier = Modifier.padding(bottom = 8.dp),
                                fontWeight = FontWeight.SemiBold,
                            )
                            channelLabels.forEachIndexed { idx, (chName, unit) ->
                                // Channels without a filter entry are skipped.
                                val filter = channelFilters.getOrNull(idx) ?: return@forEachIndexed
                                Column(modifier = Modifier.padding(bottom = 8.dp)) {
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // Each edit writes a copied ChannelFilter back at idx.
                                        // Minimum and maximum stay raw strings here and are not
                                        // parsed or checked in this dialog.
                                        DsCheckbox(
                                            checked = filter.enabled,
                                            onCheckedChange = { channelFilters[idx] = filter.copy(enabled = it) },
                                            modifier = Modifier.size(20.dp),
                                            isDark = isDark,
                                        )
                                        Spacer(Modifier.width(6.dp))
                                        Text(
                                            text = "$chName, $unit",
                                            style = MaterialTheme.typography.bodySmall,
                                            color = if (isDark) Color.White else DS.textPrimaryLight,
                                            fontWeight = FontWeight.Medium,
                                        )
                                    }
                                    // The min/max inputs show only for an enabled filter;
                                    // disabling it hides them but keeps their strings in the
                                    // filter.
                                    if (filter.enabled) {
                                        Spacer(Modifier.height(4.dp))
                                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                            Column(modifier = Modifier.weight(1f)) {
                                                Text(
                                                    text = t(TrKey.COMMON_MINIMUM),
                                                    style = MaterialTheme.typography.labelSmall,
                                                    color = DS.textMuted(isDark),
                                                )
                                                DsCompactOutlinedField(
                                                    value = filter.minStr,
                                                    onValueChange = { channelFilters[idx] = filter.copy(minStr = it) },
                                                    isDark = isDark,
                                                    modifier = Modifier.fillMaxWidth(),
                                                    variant = DsTextFieldVariant.Threshold,
                                                    textStyle = MaterialTheme.typography.bodySmall.copy(
                                                        color = DS.textPrimary(isDark),
                                                    ),
                                                )
                                            }
                                            Column(modifier = Modifier.weight(1f)) {
                                                Text(
                                                    text = t(TrKey.COMMON_MAXIMUM),
                                                    style = MaterialTheme.typography.labelSmall,
                                                    color = DS.textMuted(isDark),
                                                )
                                                DsCompactOutlinedField(
                                                    value = filter.maxStr,
                                                    onValueChange = { channelFilters[idx] = filter.copy(maxStr = it) },
                                                    isDark = isDark,
                                                    modifier = Modifier.fillMaxWidth(),
                                                    variant = DsTextFieldVariant.Threshold,
                                                    textStyle = MaterialTheme.typography.bodySmall.copy(
                                                        color = DS.textPrimary(isDark),
                                                    ),
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                    }
                    InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
                        Text(
                            text = t(TrKey.REPORT_SECTIONS),
                            style = MaterialTheme.typography.labelSmall,
                            color = DS.textMuted(isDark),
                            modifier = Modifier.padding(bottom = 6.dp),
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Each section is a triple of label, current value and setter, so the four
                        // checkboxes share one row layout.
                        listOf(
                            Triple(t(TrKey.REPORT_SECTION_SUMMARY), includeSummary.value, { v: Boolean -> includeSummary.value = v }),
                            Triple(t(TrKey.REPORT_SECTION_CHART), includeChart.value, { v: Boolean -> includeChart.value = v }),
                            Triple(t(TrKey.REPORT_SECTION_DATA_TABLE), includeTable.value, { v: Boolean -> includeTable.value = v }),
                            Triple(t(TrKey.REPORT_SECTION_VIOLATIONS), includeViolations.value, { v: Boolean -> includeViolations.value = v }),
                        ).forEach { (label, checked, onChk) ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 2.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                DsCheckbox(
                                    checked = checked,
                                    onCheckedChange = onChk,
                                    modifier = Modifier.size(20.dp),
                                    isDark = isDark,
                                )
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    text = label,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = if (isDark) Color.White else DS.textPrimaryLight,
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
                        OnlineExportIntervalSection(
                            isDark,
                            availableFrom,
                            availableTo,
                            wireDefaultFrom,
                            wireDefaultTo,
                            timeFrom,
                            timeTo,
                            timeFilterEnabled,
                            intervalPreset,
                        )
                    }
                }
                else -> {
                    // The point count comes from the first session's measuresCount and is 0 when
                    // there are no sessions.
                    val info = reportData.sessions.firstOrNull()
                    val nPoints = info?.measuresCount?.toInt() ?: 0
                    // Selections and filters are padded to the channel count.
                    OnlineExportStep3Summary(
                        isDark,
                        docName.value,
                        objName.value,
                        orgName.value,
                        resolveReportExecutor(executor.value),
                        channelLabels,
                        List(channelLabels.size) { channelSelected.getOrNull(it) ?: true },
                        List(channelLabels.size) { channelFilters.getOrNull(it) ?: ChannelFilter() },
                        includeSummary.value,
                        includeChart.value,
                        includeTable.value,
                        includeViolations.value,
                        timeFilterEnabled.value,
                        timeFrom.value,
                        timeTo.value,
                        nPoints,
                        device,
                        pdfOk,
                    )
                }
            }
        }

        HorizontalDivider(
            modifier = Modifier.padding(top = 4.dp),
            color = DS.border(isDark).copy(alpha = 0.35f),
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
        ) {
            // An export error, if set, is shown above the footer buttons.
            exportError.value?.let { err ->
                Text(
                    text = err,
                    style = MaterialTheme.typography.labelSmall,
                    color = DS.red600,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }

            // Steps 0 and 1 only offer Next. The interval is validated only on step 1 with the
            // filter on, against the wire defaults as the available bounds; a returned key is
            // shown translated and disables Next.
            if (step.intValue < 2) {
                val intervalError = if (step.intValue == 1 && timeFilterEnabled.value) {
                    reportIntervalError(
                        from = timeFrom.value,
                        to = timeTo.value,
                        availableFrom = wireDefaultFrom,
                        availableTo = wireDefaultTo,
                    )
                } else {
                    null
                }
                intervalError?.let { key ->
                    Text(
                        text = t(key),
                        style = MaterialTheme.typography.labelSmall,
                        color = DS.red600,
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Moving forward also clears the export error.
                    PrimaryButton(
                        text = t(TrKey.COMMON_NEXT),
                        onClick = {
                            step.intValue = step.intValue + 1
                            exportError.value = null
                        },
                        enabled = intervalError == null,
                    )
                }
            }

            // Step 2 offers one button per format; each launches exportReport with its format tag,
            // and the dialog stays open until an export succeeds.
            if (step.intValue == 2) {
                Spacer(Modifier.height(10.dp))

                // With PDF support there are two rows: PDF and HTML, then CSV and XLS.
                if (pdfOk) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        PrimaryButton(
                            text = t(TrKey.ONLINE_EXPORT_SAVE_PDF),
                            onClick = {
                                scope.launch {
                                    exportReport(
                                        "pdf", device, appLang, exportError, channelSelected, reportData, channelFilters,
                                        canShowDerivedHygro, docName, objName, orgName, executor, timeFilterEnabled,
                                        timeFrom, timeTo, includeSummary, includeChart, includeTable, includeViolations,
                                        includeDerivedDewPoint, includeDerivedAbsoluteHumidity, onExported, onDismiss,
                                    )
                                }
                            },
                            modifier = Modifier.weight(1f),
                        )
                        SecondaryButton(
                            text = t(TrKey.ONLINE_EXPORT_SAVE_HTML),
                            onClick = {
                                scope.launch {
                                    exportReport(
                                        "html", device, appLang, exportError, channelSelected, reportData, channelFilters,
                                        canShowDerivedHygro, docName, objName, orgName, executor, timeFilterEnabled,
                                        timeFrom, timeTo, includeSummary, includeChart, includeTable, includeViolations,
                                        includeDerivedDewPoint, includeDerivedAbsoluteHumidity, onExported, onDismiss,
                                    )
                                }
                            },
                            isDark = isDark,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SecondaryButton(
                            text = t(TrKey.ONLINE_EXPORT_SAVE_CSV),
                            onClick = {
                                scope.launch {
                                    exportReport(
                                        "csv", device, appLang, exportError, channelSelected, reportData, channelFilters,
                                        canShowDerivedHygro, docName, objName, orgName, executor, timeFilterEnabled,
                                        timeFrom, timeTo, includeSummary, includeChart, includeTable, includeViolations,
                                        includeDerivedDewPoint, includeDerivedAbsoluteHumidity, onExported, onDismiss,
                                    )
                                }
                            },
                            isDark = isDark,
                            modifier = Modifier.weight(1f),
                        )
                        SecondaryButton(
                            text = t(TrKey.ONLINE_EXPORT_SAVE_XLS),
                            onClick = {
                                scope.launch {
                                    exportReport(
                                        "xls", device, appLang, exportError, channelSelected, reportData, channelFilters,
                                        canShowDerivedHygro, docName, objName, orgName, executor, timeFilterEnabled,
                                        timeFrom, timeTo, includeSummary, includeChart, includeTable, includeViolations,
                                        includeDerivedDewPoint, includeDerivedAbsoluteHumidity, onExported, onDismiss,
                                    )
                                }
                            },
                            isDark = isDark,
                            modifier = Modifier.weight(1f),
                        )
                    }
                } else {
                    // Without PDF support, HTML becomes a full-width primary button above the CSV
                    // and XLS row.
                    PrimaryButton(
                        text = t(TrKey.ONLINE_EXPORT_SAVE_HTML),
                        onClick = {
                            scope.launch {
                                exportReport(
                                    "html", device, appLang, exportError, channelSelected, reportData, channelFilters,
                                    canShowDerivedHygro, docName, objName, orgName, executor, timeFilterEnabled,
                                    timeFrom, timeTo, includeSummary, includeChart, includeTable, includeViolations,
                                    includeDerivedDewPoint, includeDerivedAbsoluteHumidity, onExported, onDismiss,
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(10.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SecondaryButton(
                            text = t(TrKey.ONLINE_EXPORT_SAVE_CSV),
                            onClick = {
                                scope.launch {
                                    exportReport(
                                        "csv", device, appLang, exportError, channelSelected, reportData, channelFilters,
                                        canShowDerivedHygro, docName, objName, orgName, executor, timeFilterEnabled,
                                        timeFrom, timeTo, includeSummary, includeChart, includeTable, includeViolations,
                                        includeDerivedDewPoint, includeDerivedAbsoluteHumidity, onExported, onDismiss,
                                    )
                                }
                            },
                            isDark = isDark,
                            modifier = Modifier.weight(1f),
                        )
                        SecondaryButton(
                            text = t(TrKey.ONLINE_EXPORT_SAVE_XLS),
                            onClick = {
                                scope.launch {
                                    exportReport(
                                        "xls", device, appLang, exportError, channelSelected, reportData, channelFilters,
                                        canShowDerivedHygro, docName, objName, orgName, executor, timeFilterEnabled,
                                        timeFrom, timeTo, includeSummary, includeChart, includeTable, includeViolations,
                                        includeDerivedDewPoint, includeDerivedAbsoluteHumidity, onExported, onDismiss,
                                    )
                                }
                            },
                            isDark = isDark,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Exports the online monitoring report in [format] ("pdf", "html", "csv", "xls"): settings from
 * the wizard's fields ([buildSettings]), file choice, write. The written file's path goes to
 * [onExported] and the wizard closes; a cancelled choice changes nothing, an error shows in
 * [exportError].
 */
internal suspend fun exportReport(
    format: String,
    device: Device?,
    appLang: AppLanguage,
    exportError: MutableState<String?>,
    channelSelected: List<Boolean>,
    reportData: DeviceData,
    channelFilters: List<ChannelFilter>,
    canShowDerivedHygro: Boolean,
    docName: MutableState<String>,
    objName: MutableState<String>,
    orgName: MutableState<String>,
    executor: MutableState<String>,
    timeFilterEnabled: MutableState<Boolean>,
    timeFrom: MutableState<String>,
    timeTo: MutableState<String>,
    includeSummary: MutableState<Boolean>,
    includeChart: MutableState<Boolean>,
    includeTable: MutableState<Boolean>,
    includeViolations: MutableState<Boolean>,
    includeDerivedDewPoint: MutableState<Boolean>,
    includeDerivedAbsoluteHumidity: MutableState<Boolean>,
    onExported: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Only the first channelCount entries of channelSelected are checked. Example: with 3
    // channels, [false, false, false, true] fails because the fourth flag is ignored, and an empty
    // list fails too because none over no entries is true.
    val channelCount = reportData.deviceType.uiChannelEntries().size
    // With channels present at least one has to be selected.
    if (channelCount > 0 && channelSelected.take(channelCount).none { it }) {
        // The error is set in the current language and no file dialog is shown.
        exportError.value = I18n.string(appLang, TrKey.ONLINE_EXPORT_NO_CHANNELS)
        return
    }
    // The settings are taken when the button is clicked, before the file dialog opens. Any format
    // tag other than pdf, html or csv takes the Xls branch.
    val settings = buildSettings(
        channelSelected, reportData, channelFilters, canShowDerivedHygro, device, appLang,
        docName, objName, orgName, executor, timeFilterEnabled, timeFrom, timeTo,
        includeSummary, includeChart, includeTable, includeViolations,
        includeDerivedDewPoint, includeDerivedAbsoluteHumidity,
    )
    // The Xls kind always writes .xlsx.
    val (kind, extension, titleKey) = when (format) {
        "pdf" -> Triple(ReportExportKind.Pdf, "pdf", TrKey.ONLINE_EXPORT_PICK_SAVE_PDF)
        "html" -> Triple(ReportExportKind.Html, "html", TrKey.ONLINE_EXPORT_PICK_SAVE_HTML)
        "csv" -> Triple(ReportExportKind.Csv, "csv", TrKey.ONLINE_EXPORT_PICK_SAVE_CSV)
        else -> Triple(ReportExportKind.Xls, "xlsx", TrKey.ONLINE_EXPORT_PICK_SAVE_XLS)
    }
    try {
        // The picker blocks until the dialog closes, so it runs off the UI dispatcher: its event
        // loop must not re-enter the dispatcher this coroutine runs on.
        val out = withContext(Dispatchers.IO) {
            // The suggested file name is built from the extension as kind tag, the document name
            // and the device with the Manual profile, and the dialog title is the localized string
            // for the format. A null result, a cancelled choice, returns without an error and
            // keeps the dialog open.
            pickSaveReportFile(
                defaultName = ReportExportNaming.defaultReportFileName(
                    kindTag = extension,
                    docName = getDocName(docName),
                    device = device,
                    extension = extension,
                    profile = ReportFileNameProfile.Manual,
                ),
                extension = extension,
                dialogTitle = I18n.string(appLang, titleKey),
            )
        } ?: return
        // Only the picker runs inside withContext, so the export itself runs on the launching
        // scope's dispatcher and returns the written file.
        val file = ReportExportController.export(kind, reportData, settings, out)
        // The absolute path goes to the caller first, then the dialog closes.
        onExported(file.absolutePath)
        onDismiss()
    } catch (e: Exception) {
        // Any exception from the picker or the export is shown by its message, or by its string
        // form when there is no message, and the dialog stays on the summary step.
        exportError.value = e.message ?: e.toString()
    }
}
