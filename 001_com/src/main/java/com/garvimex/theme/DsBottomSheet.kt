/*
 * Renders a modal bottom sheet inside a full-screen dialog: a dimmed, tappable backdrop fades in,
 * and a rounded sheet slides up from the bottom edge above it. The caller's visible flag decides
 * whether anything is composed at all. A local entered flag, set after the first composition,
 * starts the enter animations. The sheet stacks a handle bar, a title row with an optional
 * subtitle and a close button, a weighted body slot, and then either a footer slot behind a
 * divider or a plain spacer. Colors come from DS helpers keyed by isDark, and the height is capped
 * by a clamped fraction of the dialog height.
 */
package com.garvimex.theme

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.jetbrains.compose.resources.painterResource

import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_close

private val SheetTopRadius = 20.dp
/**
 * Only the top corners are rounded; the bottom radii are zero so the sheet sits flush against the
 * lower screen edge.
 */
private val SheetShape = RoundedCornerShape(topStart = SheetTopRadius, topEnd = SheetTopRadius, bottomStart = 0.dp, bottomEnd = 0.dp)

/**
 * Modal bottom sheet over a dimmed host backdrop (full-screen [Dialog] + anchor at bottom).
 *
 * @param visible When false, nothing is composed (instant close, no exit animation).
 * @param onDismiss Back / backdrop tap dismiss.
 * @param title Sheet heading.
 * @param subtitle Optional supporting line. When non-blank, shown under the title in muted body text.
 * @param maxHeightFraction Cap height as a fraction of the dialog height, clamped to 0.45..0.95.
 * @param fillMaxHeight When true (default), the sheet uses [maxHeightFraction] of the dialog as **fixed** height and the body fills it,
 *   so short content still leaves a large empty area instead of a thin strip hugging the header.
 *   Use [fillMaxHeight] = false for shrink-wrap sheets.
 * @param content Body; use [ColumnScope] modifiers like [Modifier.weight].
 */
@Composable
fun DsBottomSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    title: String,
    subtitle: String? = null,
    isDark: Boolean = LocalThemeIsDark.current.value,
    maxWidth: Dp = 680.dp,
    maxHeightFraction: Float = 0.88f,
    fillMaxHeight: Boolean = true,
    closeContentDescription: String? = "Close",
    footer: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Returning early drops the Dialog from composition at once, so the exit transitions below
    // never play. The entered state is discarded too, so each reopening starts from false and
    // animates in again.
    if (!visible) return
    // Starting false makes the first frame compose both AnimatedVisibility blocks as hidden.
    // Flipping to true afterwards is what makes their enter transitions run instead of the sheet
    // appearing already shown.
    var entered by remember { mutableStateOf(false) }
    // Keyed on Unit, the effect runs once each time this composable enters composition, which is
    // once per opening because visible=false removes it entirely.
    LaunchedEffect(Unit) {
        entered = true
    }
    // With the platform default width turned off, the dialog content can span the whole screen, so
    // the scrim covers everything and the sheet can anchor to the bottom. Dismiss requests from
    // the dialog go straight to onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // maxHeight here is the dialog's available height. For example, on an 800dp screen the
        // default 0.88 caps the sheet at 704dp; a fraction of 1.0 is clamped to 0.95, giving
        // 760dp; 0.2 is raised to 0.45, giving 360dp.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Height cap: a fraction of the available height, with the fraction clamped to 0.45..0.95.
            val sheetMaxHeight = maxHeight * maxHeightFraction.coerceIn(0.45f, 0.95f)
            AnimatedVisibility(
                visible = entered,
                enter = fadeIn(tween(180)),
                exit = fadeOut(tween(140)),
            ) {
                // The remembered interaction source goes with indication = null, so backdrop taps
                // show no ripple.
                val scrimInteraction = remember { MutableInteractionSource() }
                // Tapping anywhere on the dim layer calls onDismiss. The scrim is darker in dark
                // theme: 0.55 alpha versus 0.4.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = if (isDark) 0.55f else 0.4f))
                        .clickable(
                            interactionSource = scrimInteraction,
                            indication = null,
                            onClick = onDismiss,
                        ),
                )
            }
            // This box is declared after the scrim, so it draws on top and receives touches first.
            // BottomCenter alignment anchors the sheet to the lower edge.
            Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.BottomCenter,
            ) {
                // Returning fullHeight as the offset starts and ends the sheet exactly one sheet
                // height below its resting place. Entry uses a 260ms slide with a 200ms fade; exit
                // uses a 180ms slide with a 140ms fade.
                AnimatedVisibility(
                    visible = entered,
                    enter = slideInVertically(
                        animationSpec = tween(260),
                    ) { fullHeight -> fullHeight } + fadeIn(tween(200)),
                    exit = slideOutVertically(
                        animationSpec = tween(180),
                    ) { fullHeight -> fullHeight } + fadeOut(tween(140)),
                ) {
                    // The sheet's empty, ripple-free clickable consumes taps on the sheet so they
                    // do not reach the scrim underneath and dismiss it.
                    val sheetInteraction = remember { MutableInteractionSource() }
                    // Padding comes before widthIn, so the 16dp side gutters sit outside the
                    // maxWidth cap. On a wide screen the sheet stays at most maxWidth wide and is
                    // centered by the BottomCenter alignment. The sheet is clipped before the
                    // background and border, so both follow the rounded top.
                    Column(
                        modifier = Modifier
                            .padding(horizontal = 16.dp)
                            .widthIn(max = maxWidth)
                            .fillMaxWidth()
                            // fillMaxHeight = fixed height from maxHeightFraction → body weight gets the full interior.
                            // When false, heightIn(max) + body cap still shrink-wrap short content.
                            .then(
                                if (fillMaxHeight) Modifier.height(sheetMaxHeight)
                                else Modifier.heightIn(max = sheetMaxHeight),
                            )
                            .clip(SheetShape)
                            .background(DS.surface(isDark), SheetShape)
                            .border(1.dp, DS.border(isDark), SheetShape)
                            .clickable(
                                interactionSource = sheetInteraction,
                                indication = null,
                            ) { },
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // A centered 40x4dp handle bar drawn in the border color. Nothing here
                        // reacts to dragging it.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .padding(top = 10.dp, bottom = 2.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Box(
                                Modifier
                                    .width(40.dp)
                                    .height(4.dp)
                                    .clip(RoundedCornerShape(2.dp))
                                    .background(DS.border(isDark)),
                            )
                        }
                        // The end padding is smaller than the start padding to make room for the
                        // 36dp close button.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 20.dp, top = 8.dp, end = 12.dp, bottom = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Weight gives the title column all width left after the button, so
                            // long titles wrap instead of pushing the close button out of the row.
                            Column(Modifier.weight(1f)) {
                                Text(
                                    text = title,
                                    style = MaterialTheme.typography.titleMedium,
                                    color = DS.textPrimary(isDark),
                                    fontWeight = FontWeight.SemiBold,
                                )
                                // A null or blank subtitle skips both the spacer and the text, so
                                // no stray 6dp gap appears under the title.
                                if (!subtitle.isNullOrBlank()) {
                                    Spacer(Modifier.height(6.dp))
                                    Text(
                                        text = subtitle,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = DS.textMuted(isDark),
                                    )
                                }
                            }
                            // The close button calls the same onDismiss as a backdrop tap or a
                            // dialog dismiss request. A null closeContentDescription leaves the
                            // icon without an accessibility label.
                            IconButton(
                                onClick = onDismiss,
                                modifier = Modifier.size(36.dp),
                            ) {
                                Icon(
                                    painter = painterResource(Res.drawable.ic_close),
                                    contentDescription = closeContentDescription,
                                    modifier = Modifier.size(20.dp),
                                    tint = DS.textMuted(isDark),
                                )
                            }
                        }
                        // When fill is true, the body takes exactly the height left after the
                        // header and footer inside the fixed sheet height. When fill is false, it
                        // takes at most that remainder, so short content lets the sheet shrink. No
                        // scroll modifier is added here; scrolling, if needed, is up to content.
                        Box(
                            Modifier
                                .weight(1f, fill = fillMaxHeight)
                                .fillMaxWidth()
                                .padding(horizontal = 20.dp)
                                // When not filling, cap body; inner Column uses fillMax* only in fillMaxHeight mode.
                                .then(if (fillMaxHeight) Modifier else Modifier.heightIn(max = sheetMaxHeight)),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // The body is filled in both directions only in fixed-height mode.
                            // Otherwise it fills only the width, so its height follows the
                            // content.
                            Column(
                                if (fillMaxHeight) Modifier.fillMaxSize() else Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                content()
                            }
                        }
                        // With a footer, a 0.75-alpha divider and a padded footer box close the
                        // sheet. Without one, an 18dp spacer keeps the body away from the bottom
                        // edge.
                        if (footer != null) {
                            HorizontalDivider(
                                color = DS.border(isDark).copy(alpha = 0.75f),
                            )
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 20.dp, vertical = 14.dp),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                footer()
                            }
                        } else {
                            Spacer(Modifier.height(18.dp))
                        }
                    }
                }
            }
        }
    }
}
