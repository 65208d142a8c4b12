/*
 * Renders a three-step report export wizard as a stateless composable: every piece of state
 * arrives as a MutableState, MutableIntState or mutable list owned by the caller, and this code
 * only reads and writes it. step.intValue picks the page. Step 0 edits the document identity
 * fields. Step 1 edits channel selection, derived hygro columns, per-channel thresholds, report
 * sections and the time interval, and any other value shows a read-only summary. Back and Next
 * move step by one and clear exportError, and Next on step 1 is blocked while the interval check
 * reports an error. On the last step each format button launches exportReport in the caller's
 * scope with a format string and the same shared state.
 */
package com.garvimex.online.ui.export

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.reportIntervalError
import com.garvimex.reports.resolveReportExecutor
import com.garvimex.theme.DS
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.DsTextFieldVariant
import com.garvimex.theme.HoverInfoIcon
import com.garvimex.theme.InnerContainer
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import com.garvimex.ui.report.ReportMetadataIdentityFields
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_arrow_back
import norvonix.common.generated.resources.ic_close
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource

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
    device: Device,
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
    availableFrom: Instant,
    availableTo: Instant,
    wireDefaultFrom: String,
    wireDefaultTo: String,
    timeFrom: MutableState<String>,
    timeTo: MutableState<String>,
    timeFilterEnabled: MutableState<Boolean>,
    intervalPreset: MutableState<String>,
    scope: CoroutineScope,
    appLang: AppLanguage,
    onExported: (com.garvimex.online.ExportEnvironment.Result) -> Unit,
) {
    // Only the middle step column gets weight(1f), so the header, both dividers and the action
    // area keep their natural height. The step content takes whatever height is left and scrolls
    // inside it.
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
            // Both side slots are a fixed 48.dp wide. On step 0 this empty box still takes the
            // same width as the close box, so the title stays centred whether or not the back
            // arrow is drawn.
            Box(
                modifier = Modifier.width(48.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The back arrow is hidden on step 0, so this button can never push step below
                // zero.
                if (step.intValue > 0) {
                    // Going back also sets exportError to null, so a failure message from the last
                    // step does not carry over. Example: after a failed export on step 2, pressing
                    // back leaves step at 1 and exportError at null.
                    IconButton(
                        onClick = { step.intValue = step.intValue - 1; exportError.value = null },
                        modifier = Modifier.size(40.dp),
                    ) {
                        // The icon's content description is translated through t, and the tint
                        // follows the same isDark switch as the title text.
                        Icon(
                            painter = painterResource(Res.drawable.ic_arrow_back),
                            contentDescription = t(TrKey.COMMON_BACK),
                            tint = DS.textPrimary(isDark),
                        )
                    }
                }
            }
            // weight(1f) gives the title column all the width left after the two 48.dp side slots,
            // minus 4.dp of padding on each side.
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
                // Any step value other than 0 or 1 falls through to the step 3 subtitle. This
                // matches the else branch that chooses the summary content below.
                val subtitle = when (step.intValue) {
                    0 -> t(TrKey.ONLINE_EXPORT_STEP1_SUBTITLE)
                    1 -> t(TrKey.ONLINE_EXPORT_STEP2_SUBTITLE)
                    else -> t(TrKey.ONLINE_EXPORT_STEP3_SUBTITLE)
                }
                // The subtitle is muted and smaller than the title, and it is re-read on every
                // recomposition, so it changes as soon as step changes.
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.labelSmall,
                    color = DS.textMuted(isDark),
                    modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
                    textAlign = TextAlign.Center,
                )
            }
            // The close slot mirrors the back slot in width but aligns to the end, so the button
            // sits flush right.
            Box(
                modifier = Modifier.width(48.dp),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // Close is shown on every step and calls onDismiss directly. It does not clear
                // step, exportError or any other state here, so whatever the caller keeps after
                // dismissal is decided by the caller.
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

        // The same faded border colour, at alpha 0.35, is used again above the action area so the
        // two separators match.
        HorizontalDivider(
            color = DS.border(isDark).copy(alpha = 0.35f),
        )

        // The weight bounds this column's height, which gives verticalScroll a finite viewport. A
        // long threshold list on step 1 therefore scrolls here while the header and buttons stay
        // in place.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(vertical = 12.dp),
        ) {
            // Step values stay within 0 to 2 when the caller starts in that range. Next is only
            // offered while step is below 2 and Back only while it is above 0.
            when (step.intValue) {
                // Each field gets its current value and a lambda that writes back to the caller's
                // state. Because the same state objects are used on every step, text typed here is
                // still there after going forward and back.
                0 -> ReportMetadataIdentityFields(
                    isDark = isDark,
                    docName = docName.value,
                    onDocNameChange = { docName.value = it },
                    objName = objName.value,
                    onObjNameChange = { objName.value = it },
                    orgName = orgName.value,
                    onOrgNameChange = { orgName.value = it },
                    executor = executor.value,
                    onExecutorChange = { executor.value = it },
                    osAccountName = osAccountName,
                )
                // On step 1, the channel list, derived columns and thresholds all sit inside the
                // channelLabels check. Sections and interval are shown in every case.
                1 -> {
                    // If the device reports no channel labels, the user sees only the sections and
                    // interval blocks, and the spacer after the threshold block is skipped as
                    // well.
                    if (channelLabels.isNotEmpty()) {
                        // Each group is wrapped in its own InnerContainer so the channel list,
                        // extra columns, thresholds, sections and interval read as separate cards.
                        InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
                            Text(
                                text = t(TrKey.REPORT_CHANNELS),
                                style = MaterialTheme.typography.labelSmall,
                                color = DS.textMuted(isDark),
                                modifier = Modifier.padding(bottom = 6.dp),
                                fontWeight = FontWeight.SemiBold,
                            )
                            // getOrElse with true shows a channel as selected when channelSelected
                            // is shorter than channelLabels. Example: with three labels and a
                            // two-element list, the third row is drawn checked. The toggle writes
                            // by index, so it needs the list to hold that index.
                            channelLabels.forEachIndexed { idx, (chName, unit) ->
                                val sel = channelSelected.getOrElse(idx) { true }
                                // Each row pairs a 20.dp checkbox with its label, separated by a
                                // 6.dp spacer. The same pattern is reused for every checkbox on
                                // this step.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 2.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // The toggle writes straight into the caller's list at the
                                    // row's index. The checked value shown on the next
                                    // recomposition is read back through sel.
                                    DsCheckbox(
                                        checked = sel,
                                        onCheckedChange = { channelSelected[idx] = it },
                                        modifier = Modifier.size(20.dp),
                                        isDark = isDark,
                                    )
                                    Spacer(Modifier.width(6.dp))
                                    // The label is the channel name followed by its unit in
                                    // brackets. Example: a channel named T with unit °C reads "T
                                    // (°C)".
                                    Text(
                                        text = "$chName ($unit)",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = if (isDark) Color.White else DS.textPrimaryLight,
                                    )
                                }
                            }
                        }
                        // This gap follows the channel list and is always shown inside the channel
                        // block.
                        Spacer(Modifier.height(10.dp))
                        // The dew point and absolute humidity options appear only when
                        // canShowDerivedHygro is true. Hiding them does not reset
                        // includeDerivedDewPoint or includeDerivedAbsoluteHumidity.
                        // canShowDerivedHygro is also passed to exportReport on its own, beside
                        // those two flags.
                        if (canShowDerivedHygro) {
                            InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
                                // The section heading uses the same muted SemiBold label style as
                                // the other group headings on this step.
                                Text(
                                    text = t(TrKey.REPORT_EXTRA_COLUMNS),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = DS.textMuted(isDark),
                                    modifier = Modifier.padding(bottom = 6.dp),
                                    fontWeight = FontWeight.SemiBold,
                                )
                                // In the dew point row, HoverInfoIcon follows the label after a
                                // 4.dp gap and shows the caller-supplied dewPointInfo text.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 2.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // This checkbox writes includeDerivedDewPoint directly, with
                                    // no check here on whether any humidity channel is selected.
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
                                        message = dewPointInfo,
                                        isDark = isDark,
                                    )
                                }
                                // The absolute humidity row has the same layout as the dew point
                                // row but no info icon.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 2.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // This checkbox writes includeDerivedAbsoluteHumidity on its
                                    // own, so either derived column can be chosen without the
                                    // other.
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
                                // A single hint covers both derived options. It is drawn under
                                // them with the muted colour further faded to alpha 0.7.
                                Text(
                                    text = t(TrKey.REPORT_DERIVED_COLUMNS_HINT),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = DS.textMuted(isDark).copy(alpha = 0.7f),
                                    modifier = Modifier.padding(top = 4.dp),
                                )
                            }
                            // This gap is inside the canShowDerivedHygro branch, so hiding the
                            // derived block does not leave a double gap before the thresholds.
                            Spacer(Modifier.height(10.dp))
                        }
                        // The threshold card lists one entry per channel label, in the same order
                        // as the selection list above.
                        InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
                            Text(
                                text = t(TrKey.HAZARD_THRESHOLDS_TITLE),
                                style = MaterialTheme.typography.labelSmall,
                                color = DS.textMuted(isDark),
                                modifier = Modifier.padding(bottom = 8.dp),
                                fontWeight = FontWeight.SemiBold,
                            )
                            // Iteration runs over channelLabels, not channelFilters. Filter
                            // entries past the label count are never shown, and the filter at
                            // index i always pairs with the label at index i.
                            channelLabels.forEachIndexed { idx, (chName, unit) ->
                                // Channels without a filter entry are skipped.
                                val filter = channelFilters.getOrNull(idx) ?: return@forEachIndexed
                                // Each channel's threshold block gets 8.dp of bottom padding,
                                // whether it shows only the checkbox or also the min and max
                                // fields.
                                Column(modifier = Modifier.padding(bottom = 8.dp)) {
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // The filter is replaced, not changed in place: copy
                                        // builds a new ChannelFilter with only enabled changed and
                                        // stores it at idx. minStr and maxStr carry over from the
                                        // value read in this composition.
                                        DsCheckbox(
                                            checked = filter.enabled,
                                            onCheckedChange = { channelFilters[idx] = filter.copy(enabled = it) },
                                            modifier = Modifier.size(20.dp),
                                            isDark = isDark,
                                        )
                                        Spacer(Modifier.width(6.dp))
                                        // The threshold label separates name and unit with a
                                        // comma, for example "T, °C", unlike the bracket form in
                                        // the selection list.
                                        Text(
                                            text = "$chName, $unit",
                                            style = MaterialTheme.typography.bodySmall,
                                            color = if (isDark) Color.White else DS.textPrimaryLight,
                                            fontWeight = FontWeight.Medium,
                                        )
                                    }
                                    // The min and max fields appear only while the filter is
                                    // enabled. Turning it off copies only enabled, so the typed
                                    // strings stay in the filter and come back when it is turned
                                    // on again.
                                    if (filter.enabled) {
                                        Spacer(Modifier.height(4.dp))
                                        // Minimum and maximum sit side by side in two columns of
                                        // equal weight, 8.dp apart.
                                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                            Column(modifier = Modifier.weight(1f)) {
                                                Text(
                                                    text = t(TrKey.COMMON_MINIMUM),
                                                    style = MaterialTheme.typography.labelSmall,
                                                    color = DS.textMuted(isDark),
                                                )
                                                // The minimum is kept as the raw string the user
                                                // typed. Nothing in this composable parses it or
                                                // checks it against the maximum.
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
                                            // The maximum column mirrors the minimum column, with
                                            // only the label and the copied field changed.
                                            Column(modifier = Modifier.weight(1f)) {
                                                Text(
                                                    text = t(TrKey.COMMON_MAXIMUM),
                                                    style = MaterialTheme.typography.labelSmall,
                                                    color = DS.textMuted(isDark),
                                                )
                                                // Each keystroke replaces the whole list entry
                                                // through copy(maxStr = it), using the filter
                                                // captured for this index in the current
                                                // composition.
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
                        // This gap between the threshold card and the sections card belongs to the
                        // channel block, so it disappears when there are no channel labels.
                        Spacer(Modifier.height(10.dp))
                    }
                    // The sections card is shown on step 1 whether or not channels exist.
                    InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
                        Text(
                            text = t(TrKey.REPORT_SECTIONS),
                            style = MaterialTheme.typography.labelSmall,
                            color = DS.textMuted(isDark),
                            modifier = Modifier.padding(bottom = 6.dp),
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Each Triple holds a translated label, the flag's current value and a
                        // setter lambda. The list is rebuilt on every recomposition, so the
                        // checked values are always fresh, and its order fixes the display order:
                        // summary, chart, data table, violations.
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
                                // onChk is the setter from the triple, so each checkbox writes
                                // only its own include flag.
                                DsCheckbox(
                                    checked = checked,
                                    onCheckedChange = onChk,
                                    modifier = Modifier.size(20.dp),
                                    isDark = isDark,
                                )
                                Spacer(Modifier.width(6.dp))
                                // Section labels are already translated when the triple list is
                                // built, so they are passed through unchanged.
                                Text(
                                    text = label,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = if (isDark) Color.White else DS.textPrimaryLight,
                                )
                            }
                        }
                    }
                    // This gap separates the sections card from the interval card on step 1.
                    Spacer(Modifier.height(10.dp))
                    InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
                        // The interval section gets the state objects themselves, so it can write
                        // timeFrom, timeTo, timeFilterEnabled and intervalPreset directly.
                        // wireDefaultFrom and wireDefaultTo are the same bounds that the Next
                        // button's interval check uses below.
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
                    // Only the first session is read for the point count, and a missing session
                    // gives 0. The summary receives the executor after it passes through
                    // resolveReportExecutor, not the raw executor text.
                    val info = reportData.sessions.firstOrNull()
                    // measuresCount is narrowed with toInt before display. Example: no sessions
                    // gives info = null and nPoints = 0.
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

        // The second divider marks where the scrolling content ends and the fixed action area
        // begins. It has 4.dp of top padding so it does not touch the last scrolled item.
        HorizontalDivider(
            modifier = Modifier.padding(top = 4.dp),
            color = DS.border(isDark).copy(alpha = 0.35f),
        )

        // The action area sits below the weighted content, so its buttons stay visible at any
        // scroll position.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
        ) {
            // Whatever exportError holds is shown in red above the buttons on any step. Back and
            // Next both reset it to null.
            exportError.value?.let { err ->
                Text(
                    text = err,
                    style = MaterialTheme.typography.labelSmall,
                    color = DS.red600,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }

            // The Next button, and the interval error above it, exist only on steps 0 and 1.
            if (step.intValue < 2) {
                // The interval is checked only on step 1 with the time filter on, and it is
                // recomputed on each recomposition from the current strings. Example: with the
                // filter off, intervalError is null and Next stays enabled whatever timeFrom and
                // timeTo contain.
                val intervalError = if (step.intValue == 1 && timeFilterEnabled.value) {
                    // The user's from and to strings are checked against the wire default range. A
                    // non-null result is a translation key, not display text.
                    reportIntervalError(
                        timeFrom = timeFrom.value,
                        timeTo = timeTo.value,
                        rangeFrom = wireDefaultFrom,
                        rangeTo = wireDefaultTo,
                    )
                } else {
                    // Step 0 never blocks Next on the interval, because the interval fields are
                    // not shown until step 1.
                    null
                }
                // The key is translated with t and shown in red directly above the Next button
                // that it disables.
                intervalError?.let { key ->
                    Text(
                        text = t(key),
                        style = MaterialTheme.typography.labelSmall,
                        color = DS.red600,
                    )
                }
                // Next sits alone at the end of its row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Next stays enabled while intervalError is null. Pressing it moves forward
                    // one step and clears any stale exportError.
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

            // Step 2 replaces Next with the export buttons, and their layout depends on pdfOk.
            if (step.intValue == 2) {
                // This gap separates the buttons from any exportError text shown above them.
                Spacer(Modifier.height(10.dp))

                // With pdfOk, PDF is the primary button beside HTML, and CSV and XLS share a
                // second row. Without it there is no PDF button, HTML becomes a full-width primary
                // button, and CSV and XLS follow.
                if (pdfOk) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Each export button launches exportReport in the caller's scope. All call
                        // sites pass the same positional arguments and differ only in the first
                        // string, so a change to exportReport's parameter order must be made in
                        // all six places.
                        PrimaryButton(
                            text = t(TrKey.ONLINE_EXPORT_SAVE_PDF),
                            onClick = {
                                scope.launch {
                                    // The format string "pdf" is the only difference from the
                                    // other calls. exportError, onExported and onDismiss are
                                    // passed in so the suspend call can report back to the dialog.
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
                        // In the PDF layout, HTML is a SecondaryButton sharing the row at equal
                        // weight. The same format string "html" is used as in the non-PDF layout.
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
                    // This gap separates the PDF/HTML row from the CSV/XLS row.
                    Spacer(Modifier.height(10.dp))
                    // The CSV and XLS buttons split the row equally through weight(1f) with a
                    // 10.dp gap, the same in both layouts.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // CSV exports pass "csv" and otherwise the same shared state as every
                        // other format.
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
                        // XLS exports pass "xls". This button appears in both the PDF and non-PDF
                        // layouts with the same call.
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
                    // Without PDF support, HTML is the main action. It fills the full width
                    // instead of sharing a row, and it launches the same exportReport call with
                    // "html".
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
                    // This gap separates the full-width HTML button from the CSV/XLS row below it.
                    Spacer(Modifier.height(10.dp))
                    // This row repeats the CSV/XLS layout of the PDF branch, so both layouts offer
                    // the same secondary formats.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The CSV call here matches the one in the PDF branch argument for
                        // argument.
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
                        // The XLS call here matches the one in the PDF branch. Keep the two in
                        // step when either changes.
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
