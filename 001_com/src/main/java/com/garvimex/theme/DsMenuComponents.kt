/*
 * Wraps the Material 3 menus so that the standalone dropdown and the exposed variant both take
 * their shape, container colour, border and elevation from DsMenuDefaults. Light or dark tokens
 * are chosen by the caller's isDark flag, not read from a theme. The caller still owns the
 * expanded state and dismissal. The caret draws a chevron that turns with its own expanded flag,
 * so passing the menu's flag keeps the trigger and the menu in step.
 */
package com.garvimex.theme

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties

import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_chevron_down

import org.jetbrains.compose.resources.painterResource

/**
 * Plain dropdown anchored to its parent, in which the caller may override the offset, the shadow
 * and the popup properties. Popups are focusable by default.
 */
@Composable
fun DsDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    offset: DpOffset = DsMenuDefaults.offset,
    shadowElevation: Dp = DsMenuDefaults.shadowElevation,
    properties: PopupProperties = PopupProperties(
        focusable = true,
    ),
    content: @Composable ColumnScope.() -> Unit,
) {
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        offset = offset,
        shape = DsMenuDefaults.shape(),
        containerColor = DsMenuDefaults.containerColor(isDark),
        tonalElevation = DsMenuDefaults.tonalElevation,
        shadowElevation = shadowElevation,
        border = DsMenuDefaults.border(isDark),
        properties = properties,
        content = content,
    )
}

/**
 * This variant is available only inside an ExposedDropdownMenuBox, because ExposedDropdownMenu is
 * a member of that scope.
 */
@Composable
fun ExposedDropdownMenuBoxScope.DsExposedDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Unlike DsDropdownMenu, this variant uses fixed defaults for both elevations and offers no
    // offset or popup parameters.
    ExposedDropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        shape = DsMenuDefaults.shape(),
        containerColor = DsMenuDefaults.containerColor(isDark),
        border = DsMenuDefaults.border(isDark),
        tonalElevation = DsMenuDefaults.tonalElevation,
        shadowElevation = DsMenuDefaults.shadowElevation,
        modifier = modifier,
        content = content,
    )
}

/**
 * Small chevron for menu triggers, tinted with the surrounding content colour unless another tint
 * is given.
 */
@Composable
fun DsDropdownCaret(
    expanded: Boolean = false,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
    size: Dp = 16.dp,
) {
    val icon = painterResource(Res.drawable.ic_chevron_down)
    Icon(
        painter = icon,
        contentDescription = null,
        modifier = modifier.size(size).graphicsLayer {
            // Turns the icon half a turn when expanded. The rotation happens in the graphics
            // layer, so the layout size and the position stay the same.
            rotationZ = if (expanded) 180f else 0f
        },
        tint = tint,
    )
}
