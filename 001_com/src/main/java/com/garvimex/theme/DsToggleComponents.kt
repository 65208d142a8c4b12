/*
 * Builds the design-system checkbox and switch. Two color helpers turn the dark-theme flag into
 * Material3 color sets, and two wrappers pass those colors to the stock controls. Each wrapper
 * takes the dark flag from LocalThemeIsDark unless the caller passes one. Each also turns off
 * minimum touch-target padding, so the control takes up only its own drawn size.
 */
package com.garvimex.theme

import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxColors
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Picks a lighter gray for dark theme and a darker gray for light theme. dsCheckboxColors uses it
 * for the empty box's outline.
 */
fun checkboxUncheckedStroke(isDark: Boolean): Color =
    if (isDark) Color(0xFFCBD5E1) else Color(0xFF6B7280)

@Composable
fun dsCheckboxColors(isDark: Boolean): CheckboxColors =
    CheckboxDefaults.colors(
        checkedColor = DS.Blue600,
        uncheckedColor = checkboxUncheckedStroke(isDark),
        checkmarkColor = Color.White,
    )

@Composable
fun dsSwitchColors(isDark: Boolean): SwitchColors {
    // The unchecked thumb, border and icon all share this one muted color. The disabled unchecked
    // states reuse both colors at 38% alpha. The disabled checked colors are left to
    // SwitchDefaults.
    val thumbOff = DS.textMuted(isDark)
    val trackOff = DS.border(isDark)
    return SwitchDefaults.colors(
        checkedThumbColor = Color.White,
        checkedTrackColor = DS.Blue600,
        checkedBorderColor = Color.Transparent,
        checkedIconColor = Color.Transparent,
        uncheckedThumbColor = thumbOff,
        uncheckedTrackColor = trackOff,
        uncheckedBorderColor = thumbOff,
        uncheckedIconColor = thumbOff,
        disabledUncheckedThumbColor = thumbOff.copy(alpha = 0.38f),
        disabledUncheckedTrackColor = trackOff.copy(alpha = 0.38f),
        disabledUncheckedBorderColor = thumbOff.copy(alpha = 0.38f),
        disabledUncheckedIconColor = thumbOff.copy(alpha = 0.38f),
    )
}

@Composable
fun DsCheckbox(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isDark: Boolean = LocalThemeIsDark.current.value
) {
    // With enforcement off, Material3 does not pad the checkbox out to its minimum interactive
    // size, so it can sit tightly in dense rows. Passing a null onCheckedChange makes it
    // display-only.
    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = modifier,
            enabled = enabled,
            colors = dsCheckboxColors(isDark)
        )
    }
}

@Composable
fun DsSwitch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isDark: Boolean = LocalThemeIsDark.current.value
) {
    // As in DsCheckbox, this stops the switch from being padded to the minimum interactive size.
    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = modifier,
            enabled = enabled,
            colors = dsSwitchColors(isDark)
        )
    }
}
