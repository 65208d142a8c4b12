/*
 * Renders a stateless editor for the ordered list of parts that make up an exported report's file
 * name: preset chips, part checkboxes, a reorder list, a live preview and hint texts. The caller
 * owns the list. Every interaction builds a new list from the normalized copy and hands it to
 * onPartsChange, and the screen only changes once the caller passes that list back as parts. The
 * private helpers draw chips, checkbox rows and arrow buttons, map each part to its label, and add
 * or remove a single part.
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
import org.jetbrains.compose.resources.painterResource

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

/**
 * Everything below reads from normalized rather than the raw parts. So preset matching, checkbox
 * state, ordering and preview all agree, and every list sent out starts from the normalized form.
 */
@Composable
fun ReportFileNameEditor(
    parts: List<ReportFileNamePart>,
    onPartsChange: (List<ReportFileNamePart>) -> Unit,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    title: String? = null,
    previewExtension: String = "pdf",
    previewHint: String? = null,
) {
    // Keyed on parts, so normalization runs again only when the caller passes a list that is not
    // equal to the previous one.
    val normalized = remember(parts) { ReportFileNamePrefs.normalizeParts(parts) }
    // Depends on both the part list and the extension, so switching the extension alone still
    // refreshes the preview text.
    val preview = remember(normalized, previewExtension) {
        // With no parts there is nothing to name the file from, so a dash placeholder is shown
        // instead. With the default extension this reads "—.pdf".
        if (normalized.isEmpty()) "—.$previewExtension"
        else ReportExportNaming.previewFileName(normalized, previewExtension)
    }
    // The collision hint appears only when at least one part is chosen and
    // ReportExportNaming.hasTemporalPart reports none. An empty list shows the need-one-part error
    // instead of this hint.
    val showCollisionHint = normalized.isNotEmpty() && !ReportExportNaming.hasTemporalPart(normalized)

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (title != null) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleSmall,
                color = DS.textPrimary(isDark),
                fontWeight = FontWeight.SemiBold,
            )
        }
        Text(
            text = t(TrKey.REPORT_FILENAME_PRESETS_TITLE),
            style = MaterialTheme.typography.labelSmall,
            color = DS.textMuted(isDark),
        )
        // A chip counts as selected only when normalized equals the preset list element by
        // element. List equality is order-sensitive, so reordering the parts of a preset clears
        // its highlight.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Clicking a preset replaces the whole list with the preset, discarding any custom
            // order or extra parts.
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
            text = t(TrKey.REPORT_FILENAME_PARTS_TITLE),
            style = MaterialTheme.typography.labelSmall,
            color = DS.textMuted(isDark),
        )

        // When the combined date-time part is present, the separate Date and Time rows are
        // disabled, so the two styles cannot be switched on together from this UI.
        val dateTimeTogether = normalized.contains(ReportFileNamePart.DateTime)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The left column holds the identity parts, each toggled through togglePart, so a
            // newly checked part is appended to the end of the order.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                FilenamePartCheckRow(
                    label = t(TrKey.REPORT_FILENAME_PART_SERIAL),
                    checked = normalized.contains(ReportFileNamePart.Serial),
                    enabled = true,
                    isDark = isDark,
                    onCheckedChange = { on ->
                        onPartsChange(togglePart(normalized, ReportFileNamePart.Serial, on))
                    },
                )
                FilenamePartCheckRow(
                    label = t(TrKey.REPORT_FILENAME_PART_DEVICE_NAME),
                    checked = normalized.contains(ReportFileNamePart.DeviceName),
                    enabled = true,
                    isDark = isDark,
                    onCheckedChange = { on ->
                        onPartsChange(togglePart(normalized, ReportFileNamePart.DeviceName, on))
                    },
                )
                FilenamePartCheckRow(
                    label = t(TrKey.REPORT_FILENAME_PART_DEVICE_TYPE),
                    checked = normalized.contains(ReportFileNamePart.DeviceType),
                    enabled = true,
                    isDark = isDark,
                    onCheckedChange = { on ->
                        onPartsChange(togglePart(normalized, ReportFileNamePart.DeviceType, on))
                    },
                )
                FilenamePartCheckRow(
                    label = t(TrKey.REPORT_FILENAME_PART_DOC_NAME),
                    checked = normalized.contains(ReportFileNamePart.DocName),
                    enabled = true,
                    isDark = isDark,
                    onCheckedChange = { on ->
                        onPartsChange(togglePart(normalized, ReportFileNamePart.DocName, on))
                    },
                )
            }
            // The right column holds the temporal parts. Date-time has its own handler because
            // turning it on must also remove Date and Time.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                FilenamePartCheckRow(
                    label = t(TrKey.REPORT_FILENAME_PART_DATETIME),
                    checked = dateTimeTogether,
                    enabled = true,
                    isDark = isDark,
                    onCheckedChange = { on ->
                        // The combined date-time part replaces separate date and time parts.
                        onPartsChange(
                            if (on) {
                                // List.minus drops the first matching element and plus appends, so
                                // [Serial, Date, Time] becomes [Serial, DateTime]. The combined
                                // part always lands last, whatever position Date held.
                                normalized
                                    .minus(ReportFileNamePart.Date)
                                    .minus(ReportFileNamePart.Time)
                                    .plus(ReportFileNamePart.DateTime)
                            } else {
                                // Unchecking date-time removes only that part. Date and Time are
                                // not restored, so the user must tick them again.
                                normalized.minus(ReportFileNamePart.DateTime)
                            },
                        )
                    },
                )
                // Disabling only blocks the click. The checked state still reflects whether Date
                // is in the list.
                FilenamePartCheckRow(
                    label = t(TrKey.REPORT_FILENAME_PART_DATE),
                    checked = normalized.contains(ReportFileNamePart.Date),
                    enabled = !dateTimeTogether,
                    isDark = isDark,
                    onCheckedChange = { on ->
                        onPartsChange(togglePart(normalized, ReportFileNamePart.Date, on))
                    },
                )
                FilenamePartCheckRow(
                    label = t(TrKey.REPORT_FILENAME_PART_TIME),
                    checked = normalized.contains(ReportFileNamePart.Time),
                    enabled = !dateTimeTogether,
                    isDark = isDark,
                    onCheckedChange = { on ->
                        onPartsChange(togglePart(normalized, ReportFileNamePart.Time, on))
                    },
                )
            }
        }

        // An empty selection is allowed to reach the caller; this red message is the only feedback
        // here.
        if (normalized.isEmpty()) {
            Text(
                text = t(TrKey.REPORT_FILENAME_NEED_ONE_PART),
                style = MaterialTheme.typography.labelSmall,
                color = DS.red600,
            )
        }

        // The reorder section is hidden for zero or one part, since there would be nothing to
        // swap.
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
                    text = t(TrKey.REPORT_FILENAME_ORDER_TITLE),
                    style = MaterialTheme.typography.labelSmall,
                    color = DS.textMuted(isDark),
                )
            }
            // A bordered, clipped box in which rows are joined with no gap. The dividers come from
            // the Spacer below.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(Radius.controlShape)
                    .border(1.dp, DS.border(isDark), Radius.controlShape),
                verticalArrangement = Arrangement.spacedBy(0.dp),
            ) {
                // Row position follows list order, so the numbering, the labels and the swap
                // indices all refer to the same normalized index.
                normalized.forEachIndexed { index, part ->
                    if (index > 0) {
                        // A one-pixel-high rule goes before every row except the first, giving n−1
                        // dividers for n rows.
                        Spacer(Modifier.fillMaxWidth().height(1.dp).background(DS.border(isDark)))
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The position is shown 1-based, while index stays 0-based for the swaps.
                        Text(
                            text = "${index + 1}.",
                            modifier = Modifier.width(18.dp),
                            style = MaterialTheme.typography.labelSmall,
                            color = DS.textMuted(isDark),
                        )
                        Text(
                            text = partLabel(part),
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodySmall,
                            color = DS.textPrimary(isDark),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Move up swaps the element with its predecessor: with [A, B, C] at index
                        // 1, the result is [B, A, C]. The button is disabled at index 0, which
                        // keeps index − 1 from going out of range.
                        FilenameIconButton(
                            contentDescription = t(TrKey.REPORT_FILENAME_MOVE_UP),
                            enabled = index > 0,
                            isDark = isDark,
                            rotateDeg = 180f,
                            onClick = {
                                val newList = normalized.toMutableList()
                                val tmp = newList[index - 1]
                                newList[index - 1] = newList[index]
                                newList[index] = tmp
                                onPartsChange(newList)
                            },
                        )
                        // Move down swaps with the successor: with [A, B, C] at index 1, the
                        // result is [A, C, B]. The button is disabled on the last row, so index +
                        // 1 always exists when clicked.
                        FilenameIconButton(
                            contentDescription = t(TrKey.REPORT_FILENAME_MOVE_DOWN),
                            enabled = index < normalized.lastIndex,
                            isDark = isDark,
                            rotateDeg = 0f,
                            onClick = {
                                val newList = normalized.toMutableList()
                                val tmp = newList[index + 1]
                                newList[index + 1] = newList[index]
                                newList[index] = tmp
                                onPartsChange(newList)
                            },
                        )
                    }
                }
            }
        }

        // The preview box uses a translucent blue fill, stronger in dark mode (0.12 alpha against
        // 0.08), with a 0.30-alpha blue border.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(Radius.controlShape)
                .background(
                    if (isDark) DS.blue600.copy(alpha = 0.12f) else DS.blue600.copy(alpha = 0.08f),
                )
                .border(1.dp, DS.blue600.copy(alpha = 0.30f), Radius.controlShape)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    text = t(TrKey.REPORT_FILENAME_PREVIEW_TITLE),
                    style = MaterialTheme.typography.labelSmall,
                    color = DS.textMuted(isDark),
                )
                Text(
                    text = preview,
                    style = MaterialTheme.typography.bodyMedium,
                    color = DS.textPrimary(isDark),
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // A caller-supplied hint replaces the default translated hint. Passing null keeps the
        // default.
        Text(
            text = previewHint ?: t(TrKey.REPORT_FILENAME_PREVIEW_HINT),
            style = MaterialTheme.typography.labelSmall,
            color = DS.textMuted(isDark),
        )

        // Shown under the same condition computed earlier: parts are selected but hasTemporalPart
        // returned false.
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
                    text = t(TrKey.REPORT_FILENAME_COLLISION_HINT),
                    style = MaterialTheme.typography.labelSmall,
                    color = DS.textMuted(isDark),
                )
            }
        }
    }
}

/**
 * A clickable text chip with no ripple (indication is null). Selection is conveyed only by fill,
 * text colour, border and font weight.
 */
@Composable
private fun FilenamePresetChip(
    label: String,
    selected: Boolean,
    isDark: Boolean,
    onClick: () -> Unit,
) {
    // The interaction source is remembered so it survives recomposition of this chip.
    val interaction = remember { MutableInteractionSource() }
    // A selected chip is filled blue. Unselected chips use the surface colour in dark mode and the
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
    // The border matches the blue fill when selected, so the chip looks like one solid block.
    val border = if (selected) DS.blue600 else DS.border(isDark)
    Text(
        text = label,
        modifier = Modifier
            .clip(Radius.controlShape)
            .background(bg, Radius.controlShape)
            .border(1.dp, border, Radius.controlShape)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        style = MaterialTheme.typography.labelSmall,
        color = fg,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * A whole row acts as the checkbox. A click reports the inverse of the current checked state, and
 * the parent decides whether that takes effect.
 */
@Composable
private fun FilenamePartCheckRow(
    label: String,
    checked: Boolean,
    enabled: Boolean,
    isDark: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Clicks and hover go through dsRoundedHoverClickable with the enabled flag, so a disabled row
    // ignores clicks.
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
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The checkbox gets a null onCheckedChange, leaving the row as the single click target so
        // one tap does not fire twice.
        DsCheckbox(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
            isDark = isDark,
        )
        Spacer(Modifier.width(4.dp))
        // Disabled rows use the muted colour at 0.55 alpha so they read as unavailable.
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
            color = if (enabled) DS.textPrimary(isDark) else DS.textMuted(isDark).copy(alpha = 0.55f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * One chevron icon serves both directions: rotated 180° it points up, at 0° it points down. It is
 * a 28 dp target with 5 dp padding around the glyph.
 */
@Composable
private fun FilenameIconButton(
    contentDescription: String,
    enabled: Boolean,
    isDark: Boolean,
    rotateDeg: Float,
    onClick: () -> Unit,
) {
    // A disabled arrow is dimmed to 0.35 alpha, and its clickable is turned off through the same
    // enabled flag.
    val tint = if (enabled) DS.textPrimary(isDark) else DS.textMuted(isDark).copy(alpha = 0.35f)
    val interaction = remember { MutableInteractionSource() }
    // The content description carries the move-up or move-down text, because the rotated glyph
    // alone does not say which way it moves.
    Icon(
        painter = painterResource(Res.drawable.ic_chevron_down),
        contentDescription = contentDescription,
        modifier = Modifier
            .size(28.dp)
            .clip(Radius.controlShape)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .padding(5.dp)
            .rotate(rotateDeg),
        tint = tint,
    )
}

/**
 * Maps each part to the same translated label its checkbox uses. The when is exhaustive over the
 * seven parts listed.
 */
@Composable
private fun partLabel(part: ReportFileNamePart): String = when (part) {
    ReportFileNamePart.Serial -> t(TrKey.REPORT_FILENAME_PART_SERIAL)
    ReportFileNamePart.DeviceName -> t(TrKey.REPORT_FILENAME_PART_DEVICE_NAME)
    ReportFileNamePart.DeviceType -> t(TrKey.REPORT_FILENAME_PART_DEVICE_TYPE)
    ReportFileNamePart.DocName -> t(TrKey.REPORT_FILENAME_PART_DOC_NAME)
    ReportFileNamePart.Date -> t(TrKey.REPORT_FILENAME_PART_DATE)
    ReportFileNamePart.Time -> t(TrKey.REPORT_FILENAME_PART_TIME)
    ReportFileNamePart.DateTime -> t(TrKey.REPORT_FILENAME_PART_DATETIME)
}

/**
 * Enabling appends the part only if it is absent, so [Serial] plus Date gives [Serial, Date], and
 * enabling Serial again leaves [Serial] unchanged.
 */
private fun togglePart(
    current: List<ReportFileNamePart>,
    part: ReportFileNamePart,
    enabled: Boolean,
): List<ReportFileNamePart> = if (enabled) {
    // Returning current as-is avoids adding a duplicate when the row is clicked while already
    // present.
    if (current.contains(part)) current else current + part
} else {
    // List.minus removes the first occurrence only, and returns an equal list when the part is
    // absent.
    current - part
}
