/*
 * Renders an editor that lets the user build a report file name from ordered parts, using preset
 * chips, per-part checkboxes, up/down reordering and a live preview. Incoming parts are first
 * passed through ReportFileNamePrefs.normalizeParts, and every control reads that normalized list.
 * Each edit builds a new list from the normalized list and hands it to onPartsChange, so the
 * caller owns the state and must feed the result back in as parts for the screen to update. The
 * small private composables below only draw chips, checkbox rows and arrow buttons, and togglePart
 * holds the shared add/remove rule used by most checkboxes.
 */
package com.garvimex.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garvimex.ReportExportNaming
import com.garvimex.TrKey
import com.garvimex.common.ReportFileNamePart
import com.garvimex.common.ReportFileNamePrefs
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.Radius
import com.garvimex.theme.dsRoundedHoverClickable
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_chevron_down
import norvonix.common.generated.resources.ic_info
import norvonix.common.generated.resources.ic_swap_vert
import org.jetbrains.compose.resources.painterResource

/**
 * Stateless editor whose only output is onPartsChange. title adds an optional heading,
 * previewExtension is appended to the preview name, and previewHint replaces the default hint text
 * shown under the preview.
 */
@Composable
fun ReportFileNameEditor(
    parts: List<ReportFileNamePart>,
    onPartsChange: (List<ReportFileNamePart>) -> Unit,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    title: String? = null,
    /** Расширение файла в превью. */
    previewExtension: String = "pdf",
    /** Подсказка под превью (иначе — общий текст подсказки). */
    previewHint: String? = null,
) {
    // Keyed on parts, so normalization reruns only when the caller passes a different list. All
    // selection checks and all lists sent back are derived from this value, never from the raw
    // parts.
    val normalized = remember(parts) { ReportFileNamePrefs.normalizeParts(parts) }
    val preview = remember(normalized, previewExtension) {
        // With no parts selected, a dash placeholder is shown instead of calling previewFileName,
        // e.g. "—.pdf" for the default extension.
        if (normalized.isEmpty()) {
            "—.$previewExtension"
        } else {
            ReportExportNaming.previewFileName(normalized, previewExtension)
        }
    }
    // Shown only for a non-empty selection for which ReportExportNaming.hasTemporalPart returns
    // false. An empty selection already gets its own error line further down.
    val showCollisionHint = normalized.isNotEmpty() && !ReportExportNaming.hasTemporalPart(normalized)
    // When the combined DateTime part is present, the separate Date and Time rows are disabled, so
    // the two modes cannot be toggled against each other from the UI.
    val dateTimeTogether = normalized.contains(ReportFileNamePart.DateTime)
    val hintText = previewHint ?: t(TrKey.REPORT_FILENAME_PREVIEW_HINT)

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (title != null) {
            Text(
                title,
                color = DS.textPrimary(isDark),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
        }
        Text(
            t(TrKey.REPORT_FILENAME_PRESETS_TITLE),
            color = DS.textMuted(isDark),
            style = MaterialTheme.typography.labelSmall,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A chip counts as selected only when the normalized list equals the preset. List
            // equality compares elements in order, so reordering the parts of a preset turns its
            // highlight off.
            FilenamePresetChip(
                label = t(TrKey.REPORT_FILENAME_PRESET_SERIAL),
                selected = normalized == ReportFileNamePrefs.presetSerialOnly,
                isDark = isDark,
                onClick = { onPartsChange(ReportFileNamePrefs.presetSerialOnly) },
            )
            FilenamePresetChip(
                label = t(TrKey.REPORT_FILENAME_PRESET_SERIAL_DATETIME),
                selected = normalized == ReportFileNamePrefs.presetSerialDateTime,
                isDark = isDark,
                onClick = { onPartsChange(ReportFileNamePrefs.presetSerialDateTime) },
            )
            FilenamePresetChip(
                label = t(TrKey.REPORT_FILENAME_PRESET_LEGACY),
                selected = normalized == ReportFileNamePrefs.presetLegacyFull,
                isDark = isDark,
                onClick = { onPartsChange(ReportFileNamePrefs.presetLegacyFull) },
            )
        }

        Text(
            t(TrKey.REPORT_FILENAME_PARTS_TITLE),
            color = DS.textMuted(isDark),
            style = MaterialTheme.typography.labelSmall,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Left column holds the parts that go through togglePart with no extra rules.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                FilenamePartCheckRow(
                    label = t(TrKey.REPORT_FILENAME_PART_SERIAL),
                    checked = ReportFileNamePart.Serial in normalized,
                    enabled = true,
                    isDark = isDark,
                    onCheckedChange = { checked ->
                        onPartsChange(togglePart(normalized, ReportFileNamePart.Serial, checked))
                    },
                )
                FilenamePartCheckRow(
                    label = t(TrKey.REPORT_FILENAME_PART_DEVICE_NAME),
                    checked = ReportFileNamePart.DeviceName in normalized,
                    enabled = true,
                    isDark = isDark,
                    onCheckedChange = { checked ->
                        onPartsChange(togglePart(normalized, ReportFileNamePart.DeviceName, checked))
                    },
                )
                FilenamePartCheckRow(
                    label = t(TrKey.REPORT_FILENAME_PART_DEVICE_TYPE),
                    checked = ReportFileNamePart.DeviceType in normalized,
                    enabled = true,
                    isDark = isDark,
                    onCheckedChange = { checked ->
                        onPartsChange(togglePart(normalized, ReportFileNamePart.DeviceType, checked))
                    },
                )
                FilenamePartCheckRow(
                    label = t(TrKey.REPORT_FILENAME_PART_DOC_NAME),
                    checked = ReportFileNamePart.DocName in normalized,
                    enabled = true,
                    isDark = isDark,
                    onCheckedChange = { checked ->
                        onPartsChange(togglePart(normalized, ReportFileNamePart.DocName, checked))
                    },
                )
            }
            // Right column holds the time-related parts, where DateTime excludes Date and Time.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                FilenamePartCheckRow(
                    label = t(TrKey.REPORT_FILENAME_PART_DATETIME),
                    checked = dateTimeTogether,
                    enabled = true,
                    isDark = isDark,
                    onCheckedChange = { checked ->
                        onPartsChange(
                            if (checked) {
                                (normalized - ReportFileNamePart.Date - ReportFileNamePart.Time) + ReportFileNamePart.DateTime
                            } else {
                                // Checking DateTime first removes Date and Time, then appends
                                // DateTime at the end. For example, [Serial, Date, Time] becomes
                                // [Serial, DateTime]. Unchecking removes only DateTime and does
                                // not bring back Date or Time.
                                normalized - ReportFileNamePart.DateTime
                            },
                        )
                    },
                )
                // Disabled while DateTime is selected. The checked state still comes from the
                // normalized list.
                FilenamePartCheckRow(
                    label = t(TrKey.REPORT_FILENAME_PART_DATE),
                    checked = ReportFileNamePart.Date in normalized,
                    enabled = !dateTimeTogether,
                    isDark = isDark,
                    onCheckedChange = { checked ->
                        onPartsChange(togglePart(normalized, ReportFileNamePart.Date, checked))
                    },
                )
                FilenamePartCheckRow(
                    label = t(TrKey.REPORT_FILENAME_PART_TIME),
                    checked = ReportFileNamePart.Time in normalized,
                    enabled = !dateTimeTogether,
                    isDark = isDark,
                    onCheckedChange = { checked ->
                        onPartsChange(togglePart(normalized, ReportFileNamePart.Time, checked))
                    },
                )
            }
        }
        // Error line for an empty selection. The controls still accept the empty list, so this
        // text is the only signal shown for it here.
        if (normalized.isEmpty()) {
            Text(
                t(TrKey.REPORT_FILENAME_NEED_ONE_PART),
                color = DS.red600,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        // The reorder block appears only with two or more parts, because a single part has nothing
        // to swap with.
        if (normalized.size > 1) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    painter = painterResource(Res.drawable.ic_swap_vert),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = DS.textMuted(isDark),
                )
                Text(
                    t(TrKey.REPORT_FILENAME_ORDER_TITLE),
                    color = DS.textMuted(isDark),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(Radius.controlShape)
                    .border(1.dp, DS.border(isDark), Radius.controlShape),
                verticalArrangement = Arrangement.spacedBy(0.dp),
            ) {
                // One row per part, in the order the file name uses, with a 1 dp divider drawn
                // before every row except the first.
                normalized.forEachIndexed { index, part ->
                    if (index > 0) {
                        Spacer(Modifier.fillMaxWidth().height(1.dp).background(DS.border(isDark)))
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Position numbers are one-based for display. The index itself stays
                        // zero-based for the swaps below.
                        Text(
                            text = "${index + 1}.",
                            modifier = Modifier.width(18.dp),
                            color = DS.textMuted(isDark),
                            style = MaterialTheme.typography.labelSmall,
                        )
                        Text(
                            text = partLabel(part),
                            modifier = Modifier.weight(1f),
                            color = DS.textPrimary(isDark),
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Moves the part one place up by swapping it with its left neighbour.
                        // enabled = index > 0 keeps index - 1 from going out of bounds on the
                        // first row. The down chevron, rotated 180 degrees, serves as the up
                        // arrow.
                        FilenameIconButton(
                            contentDescription = t(TrKey.REPORT_FILENAME_MOVE_UP),
                            enabled = index > 0,
                            isDark = isDark,
                            rotateDeg = 180f,
                            onClick = {
                                val list = normalized.toMutableList()
                                val tmp = list[index - 1]
                                list[index - 1] = list[index]
                                list[index] = tmp
                                onPartsChange(list)
                            },
                        )
                        // Swaps the part with the next one. For example, index 1 in [A, B, C]
                        // gives [A, C, B]. It is disabled on the last row, where index + 1 would
                        // be past the end.
                        FilenameIconButton(
                            contentDescription = t(TrKey.REPORT_FILENAME_MOVE_DOWN),
                            enabled = index < normalized.lastIndex,
                            isDark = isDark,
                            rotateDeg = 0f,
                            onClick = {
                                val list = normalized.toMutableList()
                                val tmp = list[index + 1]
                                list[index + 1] = list[index]
                                list[index] = tmp
                                onPartsChange(list)
                            },
                        )
                    }
                }
            }
        }

        // Preview box with a tinted blue background. A stronger alpha is used on dark surfaces
        // (0.12) than on light ones (0.08).
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(Radius.controlShape)
                .background(
                    if (isDark) {
                        DS.blue600.copy(alpha = 0.12f)
                    } else {
                        DS.blue600.copy(alpha = 0.08f)
                    },
                )
                .border(1.dp, DS.blue600.copy(alpha = 0.3f), Radius.controlShape)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    t(TrKey.REPORT_FILENAME_PREVIEW_TITLE),
                    color = DS.textMuted(isDark),
                    style = MaterialTheme.typography.labelSmall,
                )
                // The monospace preview is capped at two lines and ellipsized, so a long name may
                // show only in part.
                Text(
                    preview,
                    color = DS.textPrimary(isDark),
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        Text(
            hintText,
            color = DS.textMuted(isDark),
            style = MaterialTheme.typography.labelSmall,
        )
        // Info note shown only under the showCollisionHint condition computed above.
        if (showCollisionHint) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Icon(
                    painter = painterResource(Res.drawable.ic_info),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp).padding(top = 1.dp),
                    tint = DS.textMuted(isDark),
                )
                Text(
                    t(TrKey.REPORT_FILENAME_COLLISION_HINT),
                    color = DS.textMuted(isDark),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Preset button drawn as clickable text. Selection changes the fill, text colour, border and font
 * weight.
 */
@Composable
private fun FilenamePresetChip(
    label: String,
    selected: Boolean,
    isDark: Boolean,
    onClick: () -> Unit,
) {
    // indication = null below turns off the press ripple. This interaction source is passed only
    // because clickable needs one alongside the indication.
    val interaction = remember { MutableInteractionSource() }
    // Selected chips use solid blue. Unselected chips use the surface colour in dark mode and the
    // secondary button fill in light mode.
    val bg = when {
        selected -> DS.blue600
        isDark -> DS.surface(isDark)
        else -> DS.buttonSecondaryFill(isDark)
    }
    val fg = when {
        selected -> Color.White
        else -> DS.textPrimary(isDark)
    }
    val border = if (selected) DS.blue600 else DS.border(isDark)
    Text(
        text = label,
        modifier = Modifier
            .clip(Radius.controlShape)
            .background(bg, Radius.controlShape)
            .border(1.dp, border, Radius.controlShape)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = fg,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * Checkbox row where the whole row is the click target. It reports the inverted checked value
 * instead of toggling anything itself.
 */
@Composable
private fun FilenamePartCheckRow(
    label: String,
    checked: Boolean,
    enabled: Boolean,
    isDark: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The row's click handler passes enabled through to dsRoundedHoverClickable and sends
    // !checked, so a click on a checked row asks for removal.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .dsRoundedHoverClickable(
                isDark = isDark,
                enabled = enabled,
                shape = Radius.controlShape,
                onClick = { onCheckedChange(!checked) },
            )
            .padding(horizontal = 4.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onCheckedChange = null leaves the checkbox to show state only. Clicks on it fall through
        // to the row handler, so there is one toggle path and a click does not fire twice.
        DsCheckbox(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
            isDark = isDark,
        )
        Spacer(Modifier.width(4.dp))
        // Disabled rows dim the label to muted text at 55% alpha, matching the disabled checkbox.
        Text(
            text = label,
            color = if (enabled) DS.textPrimary(isDark) else DS.textMuted(isDark).copy(alpha = 0.55f),
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Arrow button built from the single chevron-down icon. rotateDeg turns it, and 180 degrees is
 * used for up.
 */
@Composable
private fun FilenameIconButton(
    contentDescription: String,
    enabled: Boolean,
    isDark: Boolean,
    rotateDeg: Float,
    onClick: () -> Unit,
) {
    // A disabled arrow is tinted muted at 35% alpha. Clicks are blocked by the enabled flag on
    // clickable, not by the tint.
    val tint = if (enabled) DS.textPrimary(isDark) else DS.textMuted(isDark).copy(alpha = 0.35f)
    val interaction = remember { MutableInteractionSource() }
    // The 28 dp size and clickable come before padding(5.dp), so the full 28 dp square takes
    // touches while the glyph is drawn in the inner 18 dp. Rotation is applied last and turns only
    // the drawn icon.
    Icon(
        painter = painterResource(Res.drawable.ic_chevron_down),
        contentDescription = contentDescription,
        modifier = Modifier
            .size(28.dp)
            .clip(Radius.controlShape)
            .clickable(interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick)
            .padding(5.dp)
            .rotate(rotateDeg),
        tint = tint,
    )
}

/**
 * Maps a part to the same translation key its checkbox row uses, so the order list and the
 * checkboxes show identical labels. The when has no else branch, so as an expression it compiles
 * only if these seven cases cover every ReportFileNamePart value.
 */
@Composable
private fun partLabel(part: ReportFileNamePart): String =
    when (part) {
        ReportFileNamePart.Serial -> t(TrKey.REPORT_FILENAME_PART_SERIAL)
        ReportFileNamePart.DeviceName -> t(TrKey.REPORT_FILENAME_PART_DEVICE_NAME)
        ReportFileNamePart.DeviceType -> t(TrKey.REPORT_FILENAME_PART_DEVICE_TYPE)
        ReportFileNamePart.DocName -> t(TrKey.REPORT_FILENAME_PART_DOC_NAME)
        ReportFileNamePart.Date -> t(TrKey.REPORT_FILENAME_PART_DATE)
        ReportFileNamePart.Time -> t(TrKey.REPORT_FILENAME_PART_TIME)
        ReportFileNamePart.DateTime -> t(TrKey.REPORT_FILENAME_PART_DATETIME)
    }

/**
 * Shared add/remove rule for the checkboxes other than DateTime. It never changes the order of
 * parts already in the list.
 */
private fun togglePart(
    current: List<ReportFileNamePart>,
    part: ReportFileNamePart,
    include: Boolean,
): List<ReportFileNamePart> =
    if (include) {
        // Adding a part that is already present returns the list unchanged, which prevents
        // duplicates. A new part is appended at the end. For example, [Serial, Date] plus DocName
        // gives [Serial, Date, DocName].
        if (part in current) current else current + part
    } else {
        // List minus an element removes only its first occurrence and keeps the order of the rest.
        // Removing a part that is absent returns an equal list.
        current - part
    }
