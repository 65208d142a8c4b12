/*
 * Compose widgets for a device screen: a status badge that opens a dropdown of statuses, a help
 * icon with a pointer-following tooltip, and a checkbox row that can carry that icon.
 * DeviceStatusSelector joins the badge and the menu, but the open state is hoisted: the caller
 * owns `expanded` and learns of changes through onExpandedChange. Picking an item closes the menu
 * and then reports the choice through onSelect. deviceStatusAccent gives the badge and the menu
 * items the same colour per status, and a null colour means neutral grey styling.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.garvimex.device.DeviceStatus
import com.garvimex.device.localizedTitle
import com.garvimex.theme.DS
import com.garvimex.theme.Dimens
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.DsDropdownCaret
import com.garvimex.theme.DsDropdownMenu
import com.garvimex.theme.DsMenuDefaults
import com.garvimex.theme.Radius
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_help
import org.jetbrains.compose.resources.painterResource
import kotlin.math.roundToInt

/**
 * ON, WAIT and ERROR get an accent colour; OFF and any other status get null, so callers fall back
 * to neutral muted colours.
 */
private fun deviceStatusAccent(status: DeviceStatus): Color? = when (status) {
    DeviceStatus.ON -> DS.green600
    DeviceStatus.WAIT -> DS.amber500
    DeviceStatus.ERROR -> DS.red600
    else -> null
}

/**
 * Кликабельный статус: пилюля с caret и выпадающий список статусов.
 */
@Composable
fun DeviceStatusSelector(
    status: DeviceStatus,
    isDark: Boolean,
    enabled: Boolean,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onSelect: (DeviceStatus) -> Unit,
) {
    Box {
        DeviceStatusSelectorBadge(
            status = status,
            isDark = isDark,
            enabled = enabled,
            onClick = { if (enabled) onExpandedChange(true) },
            expanded = expanded,
        )
        DsDropdownMenu(expanded = expanded, onDismissRequest = { onExpandedChange(false) }, isDark = isDark) {
            Column(
                modifier = Modifier.widthIn(min = 168.dp).padding(DsMenuDefaults.contentPadding),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Only OFF, WAIT and ON can be picked. The badge can still show ERROR, and then no
                // item is marked selected.
                listOf(DeviceStatus.OFF, DeviceStatus.WAIT, DeviceStatus.ON).forEach { s ->
                    val selected = s == status
                    val accent = deviceStatusAccent(s)
                    DeviceStatusMenuItem(
                        label = localizedTitle(s),
                        selected = selected,
                        isDark = isDark,
                        accent = accent,
                        onClick = {
                            onExpandedChange(false)
                            onSelect(s)
                        },
                    )
                }
            }
        }
    }
}

/**
 * A menu row is highlighted when hovered or selected. In the dark theme the highlight is the
 * container colour at 85% alpha instead of the menu's hover colour.
 */
@Composable
private fun DeviceStatusMenuItem(
    label: String,
    selected: Boolean,
    isDark: Boolean,
    accent: Color?,
    onClick: () -> Unit,
) {
    // One interaction source feeds both hoverable and clickable, so hover state can be read back
    // here. With indication null there is no ripple, and the background change is the only
    // feedback.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val active = hovered || selected
    val rowBg = when {
        active && isDark -> DS.containerDark.copy(alpha = 0.85f)
        active -> DsMenuDefaults.itemHoverBg(isDark)
        else -> Color.Transparent
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Radius.chipShape)
            .background(rowBg, Radius.chipShape)
            .hoverable(interaction)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Statuses without an accent get a neutral dot in muted text colour at 55% alpha.
        val dot = accent ?: DS.textMuted(isDark).copy(alpha = 0.55f)
        Box(
            modifier = Modifier.size(8.dp).clip(CircleShape).background(dot),
        )
        Text(
            text = label,
            color = DS.textPrimary(isDark),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            maxLines = 1,
        )
    }
}

/**
 * Idle, hover and disabled colours for background and border are all derived from the status
 * accent. Example: ON in the light theme has an idle background of green600 at 0.12 alpha, 0.18 on
 * hover, and 0.12 × 0.7 = 0.084 when disabled.
 */
@Composable
fun DeviceStatusSelectorBadge(
    status: DeviceStatus,
    isDark: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    expanded: Boolean = false,
) {
    val label = localizedTitle(status)
    val accent = deviceStatusAccent(status)
    val idleBg = accent?.copy(alpha = if (isDark) 0.24f else 0.12f)
        ?: if (isDark) DS.containerDark else Color(0xFFF3F4F6)
    val hoverBg = accent?.copy(alpha = if (isDark) 0.32f else 0.18f)
        ?: if (isDark) Color(0xFF3F3F46) else Color(0xFFE8EAED)
    // With an accent, the border is that colour at 0.75 alpha while expanded and 0.5 otherwise.
    // Without one, it is blue while expanded and the theme border otherwise.
    val idleBorder = when {
        accent != null -> accent.copy(alpha = if (expanded) 0.75f else 0.5f)
        expanded -> DS.blue600.copy(alpha = 0.55f)
        else -> DS.border(isDark)
    }
    val hoverBorder = accent?.copy(alpha = 0.7f) ?: DS.blue600.copy(alpha = 0.35f)
    val fg = accent ?: DS.textPrimary(isDark)
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val shape = Radius.controlShape
    val bg = when {
        // Disabled scales the existing alpha rather than replacing it, so both backgrounds fade in
        // proportion: the opaque neutral one goes from 1.0 to 0.7, a light accent one from 0.12 to
        // 0.084.
        !enabled -> idleBg.copy(alpha = idleBg.alpha * 0.7f)
        hovered -> hoverBg
        else -> idleBg
    }
    val borderColor = when {
        // The disabled border uses a fixed 0.45 alpha, whether or not the menu is expanded.
        !enabled -> idleBorder.copy(alpha = 0.45f)
        hovered -> hoverBorder
        else -> idleBorder
    }
    Row(
        modifier = Modifier
            .height(Dimens.buttonMinHeight)
            .clip(shape)
            .background(bg, shape)
            .border(1.5.dp, borderColor, shape)
            .then(
                if (enabled) {
                    // Hover and click are installed only when enabled. A disabled badge therefore
                    // never reports hover, and the hover colours never show for it.
                    Modifier.hoverable(interaction).clickable(
                        interactionSource = interaction,
                        indication = null,
                        onClick = onClick,
                    )
                } else {
                    Modifier
                },
            )
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot uses the accent when there is one, or muted text at 0.55 alpha; when disabled,
        // either colour drops to 0.35 alpha.
        Box(
            modifier = Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(if (enabled) accent ?: DS.textMuted(isDark).copy(alpha = 0.55f) else (accent ?: DS.textMuted(isDark)).copy(alpha = 0.35f)),
        )
        Text(
            text = label,
            color = if (enabled) fg else fg.copy(alpha = 0.55f),
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
        // The caret reflects the expanded flag and is tinted with the foreground at 80% alpha, or
        // 40% when disabled.
        DsDropdownCaret(
            expanded = expanded,
            tint = if (enabled) fg.copy(alpha = 0.8f) else fg.copy(alpha = 0.4f),
            size = 16.dp,
        )
    }
}

/**
 * The tooltip follows the pointer. The pointer loop records each Enter or Move position in the
 * 22dp box's local coordinates and shows the tip, and an Exit hides it again.
 */
@Composable
fun DeviceHoverTooltipHelpIcon(tooltip: String, isDark: Boolean) {
    var showTip by remember { mutableStateOf(false) }
    var tipLocal by remember { mutableStateOf(Offset.Zero) }
    val density = LocalDensity.current
    Box {
        Box(
            modifier = Modifier
                .size(22.dp)
                .pointerInput(Unit) {
                    // The Unit key starts this loop once and keeps it across recompositions; it
                    // only writes the two state values that the popup code below reads.
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            // Events that carry no pointer change are skipped.
                            val change = event.changes.firstOrNull() ?: continue
                            when (event.type) {
                                PointerEventType.Enter, PointerEventType.Move -> {
                                    tipLocal = change.position
                                    showTip = true
                                }
                                PointerEventType.Exit -> showTip = false
                            }
                        }
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painterResource(Res.drawable.ic_help),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = DS.textMuted(isDark),
            )
        }
        if (showTip) {
            // The tip sits 10dp right of and 8dp below the pointer. Example: with the pointer at
            // (5, 5) px and density 2, the offset is (5 + 20, 5 + 16) = (25, 21).
            val pxX = with(density) { 10.dp.roundToPx() }
            val pxY = with(density) { 8.dp.roundToPx() }
            // TopStart alignment places the popup from the parent's top-left, which the 22dp box
            // shares, so the local pointer coordinates line up. Because the popup is non-focusable
            // and does not dismiss on outside clicks, it hides mainly on pointer Exit.
            Popup(
                alignment = Alignment.TopStart,
                offset = IntOffset(tipLocal.x.roundToInt() + pxX, tipLocal.y.roundToInt() + pxY),
                onDismissRequest = { showTip = false },
                properties = PopupProperties(
                    focusable = false,
                    dismissOnClickOutside = false,
                ),
            ) {
                // Both themes use a dark surface with near-white text.
                Surface(
                    shape = Radius.cardShape,
                    color = if (isDark) Color(0xFF3F3F46) else Color(0xFF1F2937),
                    tonalElevation = 0.dp,
                    shadowElevation = 6.dp,
                ) {
                    Text(
                        text = tooltip,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp).widthIn(max = 280.dp),
                        style = MaterialTheme.typography.labelSmall,
                        color = Color(0xFFF4F4F5),
                    )
                }
            }
        }
    }
}

@Composable
fun DeviceDsCheckRow(
    checked: Boolean,
    label: String,
    onChange: (Boolean) -> Unit,
    isDark: Boolean,
    infoTooltip: String? = null,
    enabled: Boolean = true,
) {
    Row(
        modifier = Modifier.padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Disabling is done by passing a null callback while enabled stays true, so the checkbox
        // keeps its enabled look.
        DsCheckbox(
            checked = checked,
            onCheckedChange = if (enabled) onChange else null,
            modifier = Modifier.size(20.dp),
            enabled = true,
            isDark = isDark,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = label,
            color = DS.textPrimary(isDark),
            style = MaterialTheme.typography.bodySmall,
        )
        // The help icon appears for any non-null tooltip, including an empty string.
        if (infoTooltip != null) {
            Spacer(Modifier.width(4.dp))
            DeviceHoverTooltipHelpIcon(tooltip = infoTooltip, isDark = isDark)
        }
    }
}
