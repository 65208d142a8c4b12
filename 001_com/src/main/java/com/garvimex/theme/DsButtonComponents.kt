/*
 * Builds the design-system buttons and toggle chips on top of Material 3. Each one picks its fill,
 * border and content colors from the DS palette based on enabled, selected, dark-theme and
 * interaction state. Most variants create one MutableInteractionSource, pass it to clickable and
 * read hovered, pressed and sometimes focused state back from it, so the colors recompose as the
 * pointer or keyboard moves. Because clickable runs with indication = null, those color changes
 * are the only press feedback. The two toggle chips share one color helper, SecondaryButton and
 * DangerButton add a keyboard-focus border and an Enter/Space key handler, and the primary
 * variants wrap Material Button with minimum touch-target enforcement switched off.
 */
package com.garvimex.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Отступы контента кнопок по умолчанию: 16.dp по горизонтали, без вертикальных. */
private val DsButtonContentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp)

/**
 * Computes the chip palette on every call, with no caching. Selection takes priority over
 * interaction, so hover and press only change the fill of an unselected chip. Example: selected =
 * true, hovered = true, isDark = false gives a fill of blue600 at alpha 0.11, with blue600 for the
 * border, label and icon.
 */
@Composable
private fun rememberDsToggleChipColors(
    selected: Boolean,
    isDark: Boolean,
    hovered: Boolean,
    pressed: Boolean,
): DsToggleChipColors {
    // One accent color feeds the fill, border, label and icon of the selected state, so changing
    // it recolors the whole selected chip at once.
    val accent = DS.blue600
    val fill =
        when {
            selected ->
                if (isDark) {
                    // The dark theme gets a denser tint than the light theme, so the selected fill
                    // stays visible on a dark background.
                    accent.copy(alpha = 0.26f)
                } else {
                    accent.copy(alpha = 0.11f)
                }
            // Hover and press share one overlay, so an unselected chip looks the same while
            // hovered and while pressed.
            hovered || pressed -> DS.hoverOverlay(isDark)
            else -> DS.controlIdleFill(isDark)
        }
    val border =
        if (selected) {
            accent
        } else {
            DS.border(isDark)
        }
    val label =
        if (selected) {
            accent
        } else {
            DS.textPrimary(isDark)
        }
    val icon =
        if (selected) {
            accent
        } else {
            DS.textMuted(isDark)
        }
    // The arguments are positional, so their order must match the fill, border, label and icon
    // values the chips read back.
    return DsToggleChipColors(fill, border, label, icon)
}

/**
 * Чип‑переключатель: скруглённый, в выбранном состоянии — акцентные фон, рамка и текст.
 */
@Composable
fun SettingsToggleChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    isDark: Boolean,
    modifier: Modifier = Modifier,
) {
    // This same source is handed to clickable below; if clickable got its own, hovered and pressed
    // here would never turn true and the chip would not react to the pointer.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val pressed by interactionSource.collectIsPressedAsState()
    val c = rememberDsToggleChipColors(selected, isDark, hovered, pressed)
    val shape = Radius.controlShape

    // Clip comes before clickable so the hit area follows the rounded shape rather than the
    // bounding box; heightIn only sets a floor of 36 dp, so the chip can grow if the padded text
    // needs more.
    Surface(
        modifier =
            modifier
                .heightIn(min = 36.dp)
                .clip(shape)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick,
                ),
        shape = shape,
        color = c.fill,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border =
            BorderStroke(
                1.dp,
                c.border,
            ),
    ) {
        // The 14 dp side and 9 dp vertical padding set the chip's size around the label, since the
        // Surface itself has only a minimum height.
        Box(
            modifier =
                Modifier.padding(
                    horizontal = 14.dp,
                    vertical = 9.dp,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // With maxLines = 1 a long label is cut off instead of wrapping, so the chip never
            // grows to two lines.
            Text(
                text = text,
                color = c.label,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * Чип‑переключатель для панели инструментов: те же цвета, что у [SettingsToggleChip],
 * с иконкой и необязательным текстом.
 *
 * @param text если null или blank — только иконка, квадрат 40 × 40 dp.
 */
@Composable
fun DsToolbarToggleChip(
    selected: Boolean,
    onClick: () -> Unit,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    icon: Painter? = null,
    text: String? = null,
    contentDescription: String? = null,
) {
    // Shared with clickable below so the hover and press flags reflect real pointer input, as in
    // SettingsToggleChip.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val pressed by interactionSource.collectIsPressedAsState()
    val c = rememberDsToggleChipColors(selected, isDark, hovered, pressed)
    // Blank counts as absent, so text = "  " also yields the icon-only 40 × 40 square; if icon is
    // null as well, the chip renders as an empty square.
    val iconOnly = text.isNullOrBlank()
    val shape = Radius.controlShape
    val border = BorderStroke(1.dp, c.border)
    // Icon-only chips get a fixed square, while labelled chips get a fixed 40 dp height and take
    // their width from their content.
    val sizeModifier =
        if (iconOnly) {
            Modifier.size(40.dp)
        } else {
            Modifier
                .height(40.dp)
                .wrapContentWidth()
        }

    Surface(
        modifier =
            modifier
                .then(sizeModifier)
                .clip(shape)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick,
                ),
        shape = shape,
        color = c.fill,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = border,
    ) {
        // Padding and arrangement switch with the mode: icon-only centers the icon with no side
        // padding, while labelled chips place icon and text 6 dp apart inside 12 dp side padding.
        // fillMaxHeight lets CenterVertically center within the full 40 dp.
        Row(
            modifier =
                Modifier
                    .padding(
                        horizontal =
                            if (iconOnly) {
                                0.dp
                            } else {
                                12.dp
                            },
                    ).fillMaxHeight(),
            horizontalArrangement =
                if (iconOnly) {
                    Arrangement.Center
                } else {
                    Arrangement.spacedBy(6.dp)
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) {
                // The icon is drawn at 18 dp when alone and at 16 dp beside text;
                // contentDescription is used only when an icon is present.
                Icon(
                    painter = icon,
                    contentDescription = contentDescription,
                    modifier = Modifier.size(if (iconOnly) 18.dp else 16.dp),
                    tint = c.icon,
                )
            }
            // This re-checks the text rather than reusing iconOnly, so the compiler can smart-cast
            // text to a non-null String for the Text call.
            if (!text.isNullOrBlank()) {
                Text(
                    text = text,
                    color = c.label,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Основная кнопка системы: синий фон, белый текст.
 * При [enabled] = false — затухание. При [loading] — белый спиннер по центру кнопки без смены ширины (контент скрыт, но занимает место).
 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: Painter? = null,
    enabled: Boolean = true,
    loading: Boolean = false,
    contentPadding: PaddingValues = DsButtonContentPadding,
) {
    // Loading counts as disabled, so a click during loading never reaches onClick.
    val effectiveEnabled = enabled && !loading

    // Material 3 otherwise enlarges interactive components to its minimum touch size; turning that
    // off lets the fixed Dimens.buttonMinHeight below take effect.
    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        // While loading, the button is disabled but its disabled colors equal the enabled ones, so
        // it does not fade. Only a plain enabled = false dims it, to container alpha 0.4 and
        // content alpha 0.6.
        val colors =
            ButtonDefaults.buttonColors(
                containerColor = DS.blue600,
                contentColor = Color.White,
                disabledContainerColor =
                    if (loading) {
                        DS.blue600
                    } else {
                        DS.blue600.copy(alpha = 0.4f)
                    },
                disabledContentColor =
                    if (loading) {
                        Color.White
                    } else {
                        Color.White.copy(alpha = 0.6f)
                    },
            )

        val shape = Radius.controlShape
        Button(
            onClick = onClick,
            modifier = modifier.height(Dimens.buttonMinHeight),
            enabled = effectiveEnabled,
            shape = shape,
            colors = colors,
            contentPadding = contentPadding,
        ) {
            // The Box stacks the content row and the spinner on one center point, so the button is
            // sized by the row alone.
            Box(
                contentAlignment = Alignment.Center,
            ) {
                // Alpha 0 hides the row without removing it from layout; it is still measured, so
                // the button width does not jump when loading starts or ends.
                Row(
                    modifier = Modifier.alpha(if (loading) 0f else 1f),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (icon != null) {
                        Icon(
                            painter = icon,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                        )
                        // The spacer appears only together with an icon, so a text-only button has
                        // no leading gap.
                        Spacer(Modifier.width(6.dp))
                    }
                    Text(
                        text = text,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                // The 18 dp spinner is drawn over the invisible row, centered in the space the row
                // reserves.
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                }
            }
        }
    }
}

/**
 * Вторичная кнопка: заливка, рамка и цвет текста из палитры [DS].
 * Использует [isKeyboardFocusVisible] для визуального Tab-фокуса; при нём Enter/Space нажимают кнопку.
 */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    icon: Painter? = null,
    enabled: Boolean = true,
    contentPadding: PaddingValues = DsButtonContentPadding,
) {
    // The same source serves clickable and the three state collectors below; this variant also
    // reads focus.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val pressed by interactionSource.collectIsPressedAsState()
    val focused by interactionSource.collectIsFocusedAsState()
    // Styling and key handling use keyboardFocus, derived from focused, rather than focused
    // itself.
    val keyboardFocus = isKeyboardFocusVisible(focused)
    val baseBg = DS.buttonSecondaryFill(isDark)
    // Branches are checked in order: disabled, then pressed, then hover or keyboard focus sharing
    // one fill. Example: an enabled button that is both pressed and hovered gets the pressed fill.
    val bg =
        when {
            !enabled -> baseBg.copy(alpha = 0.45f)
            pressed -> DS.buttonSecondaryFillPressed(isDark)
            hovered || keyboardFocus -> DS.buttonSecondaryFillHover(isDark)
            else -> baseBg
        }
    // Disabled text and icon use the foreground color at alpha 0.4, while the fill uses 0.45.
    val fg =
        if (enabled) {
            DS.buttonSecondaryFg(isDark)
        } else {
            DS.buttonSecondaryFg(isDark).copy(alpha = 0.4f)
        }
    // For the border, keyboard focus outranks hover and press, so a focused button keeps its blue
    // outline while the pointer is over it.
    val bord =
        when {
            !enabled -> DS.buttonSecondaryOutline(isDark).copy(alpha = 0.5f)
            keyboardFocus -> DS.blue600
            hovered || pressed -> DS.buttonSecondaryHoverBg(isDark)
            else -> DS.buttonSecondaryOutline(isDark)
        }
    val shape = Radius.controlShape
    // The border widens to 2 dp only for keyboard focus on an enabled button; a disabled button
    // stays at 1 dp.
    val borderWidth = if (keyboardFocus && enabled) 2.dp else 1.dp
    val border = BorderStroke(borderWidth, bord)

    // Keyed on enabled, keyboardFocus and onClick, so the handler is rebuilt when any of them
    // changes and never calls an old callback or acts on an old focus state.
    val onKey = remember(enabled, keyboardFocus, onClick) {
        { e: androidx.compose.ui.input.key.KeyEvent ->
            if (enabled && keyboardFocus && e.type == KeyEventType.KeyDown &&
                (e.key == Key.Enter || e.key == Key.NumPadEnter || e.key == Key.Spacebar)
            ) {
                // Returning true consumes the key-down event. Key-up events and any other keys
                // return false and pass on to other handlers.
                onClick()
                true
            } else false
        }
    }

    // The enabled flag also goes to clickable, so a disabled button ignores pointer clicks as well
    // as the guarded keys.
    Surface(
        modifier =
            modifier
                .height(Dimens.buttonMinHeight)
                .clip(shape)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = enabled,
                    onClick = onClick,
                )
                .onKeyEvent(onKey),
        shape = shape,
        color = bg,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = border,
    ) {
        // fillMaxHeight lets the centered row span the fixed button height, so the content stays
        // vertically centered.
        Row(
            modifier = Modifier.fillMaxHeight().padding(contentPadding),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) {
                Icon(
                    painter = icon,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = fg,
                )
                Spacer(Modifier.width(6.dp))
            }
            Text(
                text = text,
                color = fg,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * Кнопка опасного действия (удаление и т.п.).
 * При фокусе с клавиатуры показывает синюю рамку, как [SecondaryButton].
 */
@Composable
fun DangerButton(
    text: String,
    onClick: () -> Unit,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    icon: Painter? = null,
    contentPadding: PaddingValues = DsButtonContentPadding,
) {
    // DangerButton has no enabled parameter, so its clickable and key handler are always active.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val pressed by interactionSource.collectIsPressedAsState()
    val focused by interactionSource.collectIsFocusedAsState()
    val keyboardFocus = isKeyboardFocusVisible(focused)

    val fg = DS.dangerFg(isDark)
    // Press wins over hover; hover and keyboard focus share the hover fill.
    val bg =
        when {
            pressed -> DS.dangerFillPressed(isDark)
            hovered || keyboardFocus -> DS.dangerFillHover(isDark)
            else -> DS.dangerFill(isDark)
        }
    // Without keyboard focus the border is null, so the danger button has no outline at all in its
    // idle, hover and pressed states.
    val stroke =
        if (keyboardFocus) {
            BorderStroke(
                2.dp,
                DS.blue600,
            )
        } else {
            null
        }
    val shape = Radius.controlShape

    // Keyed only on keyboardFocus and onClick, because there is no enabled flag to guard on.
    val onKey = remember(keyboardFocus, onClick) {
        { e: androidx.compose.ui.input.key.KeyEvent ->
            if (keyboardFocus && e.type == KeyEventType.KeyDown &&
                (e.key == Key.Enter || e.key == Key.NumPadEnter || e.key == Key.Spacebar)
            ) {
                onClick()
                true
            } else false
        }
    }

    Surface(
        modifier =
            modifier
                .height(Dimens.buttonMinHeight)
                .clip(shape)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick,
                )
                .onKeyEvent(onKey),
        shape = shape,
        color = bg,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = stroke,
    ) {
        Row(
            modifier = Modifier.fillMaxHeight().padding(contentPadding),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) {
                Icon(
                    painter = icon,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = fg,
                )
                Spacer(Modifier.width(6.dp))
            }
            Text(
                text = text,
                color = fg,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * Компактная синяя основная кнопка для тесных зон, с необязательной стрелкой выпадающего меню.
 */
@Composable
fun CompactPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    showDropdownCaret: Boolean = false,
    dropdownExpanded: Boolean = false,
) {
    // Enforcement is switched off here too, so the compact height is not enlarged to the minimum
    // touch size.
    CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
        // The 10 dp side padding is narrower than the 16 dp default used by the full-size buttons.
        val contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
        val colors =
            ButtonDefaults.buttonColors(
                containerColor = DS.blue600,
                contentColor = Color.White,
                disabledContainerColor = DS.blue600.copy(alpha = 0.4f),
                disabledContentColor = Color.White.copy(alpha = 0.6f),
            )

        val shape = Radius.controlShape
        Button(
            onClick = onClick,
            modifier = modifier.height(Dimens.buttonCompactHeight),
            enabled = enabled,
            shape = shape,
            colors = colors,
            contentPadding = contentPadding,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = text,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
                // The caret receives the expanded flag to show the menu's state. Its tint dims
                // from alpha 0.95 to 0.6 when disabled, matching the disabled content alpha.
                if (showDropdownCaret) {
                    DsDropdownCaret(
                        expanded = dropdownExpanded,
                        tint = Color.White.copy(alpha = if (enabled) 0.95f else 0.6f),
                        size = 14.dp,
                    )
                }
            }
        }
    }
}

/**
 * Компактная вторичная кнопка для мини-действий.
 */
@Composable
fun CompactSecondaryButton(
    text: String,
    onClick: () -> Unit,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    fillWidth: Boolean = false,
) {
    // No focus state is collected, so this compact variant has no keyboard-focus styling and no
    // Enter/Space handler.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val pressed by interactionSource.collectIsPressedAsState()
    val baseBg = DS.buttonSecondaryFill(isDark)
    // The priority is disabled, then pressed, then hovered, with the same DS fills that
    // SecondaryButton uses.
    val bg =
        when {
            !enabled -> baseBg.copy(alpha = 0.45f)
            pressed -> DS.buttonSecondaryFillPressed(isDark)
            hovered -> DS.buttonSecondaryFillHover(isDark)
            else -> baseBg
        }
    val fg =
        if (enabled) {
            DS.buttonSecondaryFg(isDark)
        } else {
            // Disabled text here uses alpha 0.45, slightly less dim than SecondaryButton's 0.4.
            DS.buttonSecondaryFg(isDark).copy(alpha = 0.45f)
        }
    val bord =
        when {
            !enabled -> DS.buttonSecondaryOutline(isDark).copy(alpha = 0.5f)
            hovered || pressed -> DS.buttonSecondaryHoverBg(isDark)
            else -> DS.buttonSecondaryOutline(isDark)
        }
    val shape = Radius.controlShape
    val border = BorderStroke(1.dp, bord)

    // fillWidth chooses between stretching to the parent's width and wrapping the text plus its
    // padding.
    Surface(
        modifier =
            modifier
                .height(Dimens.buttonCompactHeight)
                .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier.wrapContentWidth())
                .clip(shape)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = enabled,
                    onClick = onClick,
                ),
        shape = shape,
        color = bg,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = border,
    ) {
        // fillWidth is repeated on the inner Box so the Box spans the whole stretched surface and
        // the text centers across it; otherwise the text would sit in a narrow, wrapped Box.
        Box(
            modifier =
                Modifier
                    .fillMaxHeight()
                    .then(if (fillWidth) Modifier.fillMaxWidth() else Modifier)
                    .padding(horizontal = 10.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = text,
                color = fg,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Lays out dialog action buttons in a full-width, vertically centered row, spaced by Dimens.sm
 * unless another arrangement is passed, and applies dialogFocusGroup to the whole row. Content
 * runs in RowScope, so callers can use weight on the buttons.
 */
@Composable
fun DialogButtonRow(
    modifier: Modifier = Modifier,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.spacedBy(Dimens.sm),
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier = modifier.fillMaxWidth().dialogFocusGroup(),
        horizontalArrangement = horizontalArrangement,
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * Кнопка-outline с синими границей и иконкой/текстом для основного (primary) действия.
 */
@Composable
fun PrimaryOutlineButton(
    text: String,
    onClick: () -> Unit,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    icon: Painter? = null,
    enabled: Boolean = true,
) {
    // Only hover and press are tracked; keyboard focus gets no styling of its own here.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val pressed by interactionSource.collectIsPressedAsState()
    // The foreground does not change with interaction; when disabled it is dimmed where it is
    // used, to alpha 0.5.
    val fg =
        if (isDark) {
            DS.blue400
        } else {
            DS.blue600
        }
    // Disabled wins, then hover or press show solid blue600, and idle uses a translucent blue.
    // Example: an idle button in the dark theme gets blue600 at alpha 0.5.
    val borderColor =
        when {
            !enabled -> DS.border(isDark).copy(alpha = 0.5f)
            hovered || pressed -> DS.blue600
            isDark -> DS.blue600.copy(alpha = 0.5f)
            else -> DS.blue600.copy(alpha = 0.4f)
        }
    // The fill tints blue600 more strongly in the dark theme at every step. Example: a hovered
    // button in the light theme gets alpha 0.12, in the dark theme 0.2.
    val bg =
        when {
            !enabled -> if (isDark) DS.blue600.copy(alpha = 0.08f) else DS.blue600.copy(alpha = 0.04f)
            hovered || pressed -> if (isDark) DS.blue600.copy(alpha = 0.2f) else DS.blue600.copy(alpha = 0.12f)
            else -> if (isDark) DS.blue600.copy(alpha = 0.14f) else DS.blue600.copy(alpha = 0.07f)
        }
    val shape = Radius.controlShape
    val border = BorderStroke(1.dp, borderColor)

    Surface(
        modifier =
            modifier
                .height(Dimens.buttonMinHeight)
                .clip(shape)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = enabled,
                    onClick = onClick,
                ),
        shape = shape,
        color = bg,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = border,
    ) {
        // A 14 dp side padding is built in here, since this variant takes no contentPadding
        // parameter.
        Row(
            modifier = Modifier.fillMaxHeight().padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) {
                Icon(
                    painter = icon,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = if (enabled) fg else fg.copy(alpha = 0.5f),
                )
                // The spacer appears only with an icon, keeping text-only buttons centered without
                // a gap.
                Spacer(Modifier.width(6.dp))
            }
            Text(
                text = text,
                color = if (enabled) fg else fg.copy(alpha = 0.5f),
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
