/*
 * Draws the threshold-editing part of a report preparation panel inside the caller's Column. It
 * shows a header row whose button calls back to the caller, then one block per channel with a
 * checkbox and, when active, minimum and maximum text fields. Each edit replaces the element at
 * that channel's index in the caller's mutable channelFilters list, so the caller owns the state.
 * The lists channels, channelFilters, channelSelected and thresholdErrors are all read by the same
 * index and must stay aligned for the rows to match their data.
 */
package com.garvimex.ui.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garvimex.TrKey
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.ThresholdTextError
import com.garvimex.reports.flagsMaxField
import com.garvimex.reports.flagsMinField
import com.garvimex.reports.thresholdTextErrorMessage
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.DsTextFieldVariant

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
        // The apply button appears only when the device reports a hazard and at least one channel
        // exists; with no channels the load hint below is shown instead, so there would be no
        // filters to apply.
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

    // With no channels the hint replaces every row, so the filter, selection and error lists are
    // not read at all.
    Spacer(Modifier.height(4.dp))

    if (channels.isEmpty()) {
        Text(
            t(TrKey.REPORT_LOAD_DATA_FOR_FILTERS),
            style = MaterialTheme.typography.bodySmall,
            color = DS.textMuted(isDark).copy(alpha = 0.6f),
        )
    } else {
        // The pair is destructured as name and unit, and idx is the key into every parallel list
        // read below.
        channels.forEachIndexed { idx, (chName, unit) ->
            val filter = channelFilters.getOrNull(idx) ?: return@forEachIndexed
            // A missing selection entry counts as selected, so a shorter channelSelected list
            // never greys out the channels past its end.
            val channelInReport = channelSelected.getOrElse(idx) { true }
            // The stored filter.enabled is kept as is; an excluded channel merely displays the
            // threshold as off. For example, enabled = true with channelInReport = false shows an
            // unchecked, disabled box.
            val thresholdEnabled = channelInReport && filter.enabled
            // Excluded channels are dimmed to half opacity but still laid out, so their name and
            // the explanatory note stay visible.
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
                    // The checkbox is disabled for excluded channels, and the callback checks
                    // channelInReport again before writing, so no toggle reaches the list while
                    // the channel is out of the report.
                    DsCheckbox(
                        checked = thresholdEnabled,
                        onCheckedChange = { checked ->
                            if (channelInReport) {
                                // The element is replaced with a copy that differs only in
                                // enabled, and the copy starts from the filter read in this
                                // composition, not from a fresh lookup.
                                channelFilters[idx] = filter.copy(enabled = checked)
                            }
                        },
                        enabled = channelInReport,
                        isDark = isDark,
                        modifier = Modifier.size(20.dp),
                    )
                    Spacer(Modifier.width(6.dp))
                    // weight(1f) lets the label column take the width left after the 20 dp
                    // checkbox and the 6 dp spacer.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The label joins name and unit with a comma, for example "Temp, °C" for
                        // the pair ("Temp", "°C").
                        Text(
                            "$chName, $unit",
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.Medium,
                            color = if (isDark) Color.White else DS.textPrimaryLight,
                        )
                        // This note appears only while the channel is excluded, which explains why
                        // its checkbox cannot be used.
                        if (!channelInReport) {
                            Text(
                                t(TrKey.REPORT_THRESHOLD_NEEDS_CHANNEL),
                                style = MaterialTheme.typography.labelSmall,
                                color = DS.textMuted(isDark),
                            )
                        }
                    }
                }

                // Unchecking hides the fields but leaves minStr and maxStr in the filter, so the
                // old bounds return when the box is checked again.
                if (thresholdEnabled) {
                    // Errors use the same index; a missing or null entry means no error styling
                    // and no message for this channel.
                    val threshError = thresholdErrors.getOrNull(idx)
                    Spacer(Modifier.height(4.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The minimum and maximum columns each have weight 1f, so they split the
                        // row equally, with 8 dp between them.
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
                            // The field holds raw text, and each keystroke replaces the list
                            // element with a copy carrying the new minStr. Whether the outline
                            // turns red depends on flagsMinField, given both the channel's error
                            // and the current text.
                            DsCompactOutlinedField(
                                value = filter.minStr,
                                onValueChange = { channelFilters[idx] = filter.copy(minStr = it) },
                                isDark = isDark,
                                modifier = Modifier.fillMaxWidth(),
                                variant = DsTextFieldVariant.Threshold,
                                textStyle = MaterialTheme.typography.bodySmall.copy(color = DS.textPrimary(isDark)),
                                isError = flagsMinField(threshError, filter.minStr),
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
                            // This mirrors the minimum field but writes maxStr and asks
                            // flagsMaxField whether to flag it.
                            DsCompactOutlinedField(
                                value = filter.maxStr,
                                onValueChange = { channelFilters[idx] = filter.copy(maxStr = it) },
                                isDark = isDark,
                                modifier = Modifier.fillMaxWidth(),
                                variant = DsTextFieldVariant.Threshold,
                                textStyle = MaterialTheme.typography.bodySmall.copy(color = DS.textPrimary(isDark)),
                                isError = flagsMaxField(threshError, filter.maxStr),
                            )
                        }
                    }
                    // A single message sits under both fields. It is built from the error together
                    // with the localized minimum and maximum labels, so the text can name the
                    // bound involved.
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
