/*
 * Builds shared Compose pieces for the theme: rounded card and dialog containers, section titles,
 * settings and info rows, a divider, a hover and press modifier, and pulsing loading placeholders.
 * Every piece takes isDark and gets its colors from DS, its shapes from Radius and its sizes from
 * Dimens, so one flag switches the whole palette. The hover-aware pieces remember one
 * MutableInteractionSource and pass it to both hoverable and clickable, so their hover and press
 * states come from a single stream. Indication is null there, so the only visible feedback is the
 * background color.
 */
package com.garvimex.theme

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// ══════════════════════════════════════════════════════════════════
// Контейнеры — карточки, блоки, секции, строки настроек
// ══════════════════════════════════════════════════════════════════

@Composable
fun AppCard(
    isDark: Boolean,
    modifier: Modifier = Modifier,
    contentPadding: Dp = Dimens.cardPadding,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Clip comes before background so children are cut to the card corners. The 1dp border is
    // drawn on the same shape. Padding comes last so the content sits inside the border.
    Column(
        modifier = modifier
            .clip(Radius.cardShape)
            .background(DS.surface(isDark), Radius.cardShape)
            .border(1.dp, DS.border(isDark), Radius.cardShape)
            .padding(contentPadding),
        content = content,
    )
}

/**
 * Uses the same layering as AppCard, but with Radius.dialogShape for the clip, the fill and the
 * outline.
 */
@Composable
fun AppDialogCard(
    isDark: Boolean,
    modifier: Modifier = Modifier,
    contentPadding: Dp = Dimens.cardPadding,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier
            .clip(Radius.dialogShape)
            .background(DS.surface(isDark), Radius.dialogShape)
            .border(1.dp, DS.border(isDark), Radius.dialogShape)
            .padding(contentPadding),
        content = content,
    )
}

/**
 * remember keeps one FocusRequester across recompositions, so a requestFocus call reaches the node
 * it was attached to.
 */
@Composable
fun rememberDialogButtonFocusRequester(): FocusRequester = remember { FocusRequester() }

/** Кнопки и ссылки в диалоге — одна группа фокуса для клавиатуры и D-pad. */
fun Modifier.dialogFocusGroup(): Modifier = this.focusGroup()

@Composable
fun InnerContainer(
    isDark: Boolean,
    modifier: Modifier = Modifier,
    contentPadding: Dp = Dimens.innerPadding,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Unlike the cards, there is no clip and no border here. The shape only rounds the fill, so
    // children that draw past the corners are not cut.
    Column(
        modifier = modifier
            .background(DS.container(isDark), Radius.cardShape)
            .padding(contentPadding),
        content = content,
    )
}

/** Заголовок секции */
@Composable
fun SectionTitle(text: String, isDark: Boolean, icon: Painter? = null) {
    Row(
        modifier = Modifier.padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When icon is null the Row holds only the Text, so spacedBy adds no 8dp gap.
        icon?.let {
            Icon(
                painter = it,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = DS.blue600,
            )
        }
        Text(
            text = text,
            color = DS.textPrimary(isDark),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

/** Подзаголовок группы */
@Composable
fun SubSectionTitle(text: String, isDark: Boolean) {
    Text(
        text = text,
        modifier = Modifier.padding(bottom = 12.dp),
        color = DS.textSub(isDark),
        fontWeight = FontWeight.Medium,
        style = MaterialTheme.typography.labelMedium,
    )
}

/** Hover + press: тот же фон, что у secondary кнопок. */
@Composable
fun Modifier.dsRoundedHoverClickable(
    isDark: Boolean,
    enabled: Boolean = true,
    shape: Shape = Radius.chipShape,
    onClick: () -> Unit,
): Modifier {
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val pressed by interaction.collectIsPressedAsState()
    // The order of the branches matters. A disabled row stays transparent even while hovered or
    // pressed, and press wins over hover. For example, a pointer that is hovering and pressing
    // gets buttonSecondaryHoverBg, not the base fill.
    val fill = when {
        !enabled -> Color.Transparent
        pressed -> DS.buttonSecondaryHoverBg(isDark)
        hovered -> DS.buttonSecondaryBaseBg(isDark)
        else -> Color.Transparent
    }
    // hoverable and clickable share the same interaction object, so the hovered and pressed values
    // read above follow both. Passing enabled to both also stops the hover tracking when the row
    // is disabled.
    return this
        .clip(shape)
        .background(fill, shape)
        .hoverable(interaction, enabled = enabled)
        .clickable(
            interactionSource = interaction,
            indication = null,
            enabled = enabled,
            onClick = onClick,
        )
}

/** Строка настроек с hover-эффектом */
@Composable
fun DsSettingsRow(
    onClick: () -> Unit,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.SpaceBetween,
    content: @Composable RowScope.() -> Unit,
) {
    // Only hover is collected here, so pressing the row does not change its color.
    val iSrc = remember { MutableInteractionSource() }
    val iHov by iSrc.collectIsHoveredAsState()

    // fillMaxWidth and the fixed height come before clip and background, so the fill covers the
    // full row. Horizontal padding comes after clickable, so the padded edges still react to
    // clicks and hover.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(Dimens.settingsRowHeight)
            .clip(Radius.chipShape)
            .background(
                if (iHov) DS.settingsRowHoverBg(isDark) else DS.settingsRowBg(isDark),
                Radius.chipShape,
            )
            .hoverable(iSrc)
            .clickable(interactionSource = iSrc, indication = null, onClick = onClick)
            .padding(horizontal = Dimens.settingsRowPaddingH),
        horizontalArrangement = horizontalArrangement,
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** Строка информации label + value */
@Composable
fun InfoRow(label: String, value: String, isDark: Boolean) {
    Column(
        modifier = Modifier.padding(vertical = 3.dp),
    ) {
        // The muted label sits above the value, and 3dp of vertical padding separates one pair
        // from the next.
        Text(label, color = DS.textMuted(isDark), style = MaterialTheme.typography.labelSmall)
        Text(value, color = DS.textPrimary(isDark), fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun AppDivider(isDark: Boolean, modifier: Modifier = Modifier) {
    // Uses the same border color as the card outlines, so dividers inside a card match its edge.
    HorizontalDivider(modifier = modifier, color = DS.border(isDark))
}

/** Плейсхолдер контента с анимированным «пульсом» */
@Composable
fun SkeletonBox(isDark: Boolean, modifier: Modifier = Modifier) {
    // Each SkeletonBox creates its own transition, so every box keeps its own animation state.
    val infinite = rememberInfiniteTransition(label = "skeleton_pulse")
    // Alpha moves from 0.38 to 0.92 over 850ms and then back, so one full pulse takes 1700ms.
    val alpha by infinite.animateFloat(
        initialValue = 0.38f,
        targetValue = 0.92f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 850, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "skeleton_alpha",
    )
    // The Box has no size of its own. Without a size from the caller's modifier it measures to
    // zero and shows nothing.
    Box(
        modifier = modifier
            .background(DS.buttonSecondaryBaseBg(isDark).copy(alpha = alpha), Radius.chipShape),
    )
}

/** Имитация строк текста во время загрузки контента */
@Composable
fun ContentLoadingSkeleton(isDark: Boolean, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A full-width bar followed by a bar at 55% width stands in for a heading line and a
        // shorter line under it.
        SkeletonBox(isDark, Modifier.fillMaxWidth().height(16.dp))
        SkeletonBox(isDark, Modifier.fillMaxWidth(0.55f).height(16.dp))
        Spacer(Modifier.height(6.dp))
        // Ten 26dp rows follow. With 13 children and 12 gaps of 10dp, the column needs
        // 16+16+6+260+120 = 418dp, or 450dp with its 16dp padding.
        repeat(10) {
            SkeletonBox(isDark, Modifier.fillMaxWidth().height(26.dp))
        }
    }
}
