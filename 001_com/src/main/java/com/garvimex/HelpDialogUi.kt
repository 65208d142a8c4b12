/*
 * Builds two Compose pieces for help screens: a modal frame and a collapsible entry that can sit
 * inside it. HelpDialogFrame shows a centred card with a header (title, optional hint, close
 * icon), a scrollable, text-selectable body filled by the caller's content, and a full-width close
 * button. The dialog's dismiss request, the icon and the button all call the same onDismiss.
 * HelpAccordionItem keeps no state of its own: the caller holds the expanded flag and must flip it
 * inside onToggle, or clicks have no visible effect.
 */
package com.garvimex

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius
import com.garvimex.theme.dsRoundedHoverClickable
import com.garvimex.ui.PlatformVerticalScrollbar

import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_close

import org.jetbrains.compose.resources.painterResource

@Composable
fun HelpDialogFrame(
    isDark: Boolean,
    title: String,
    onDismiss: () -> Unit,
    hint: String? = null,
    content: @Composable () -> Unit,
) {
    // The same instance drives the body's verticalScroll and the scrollbar, so dragging the bar
    // moves the text and scrolling the text moves the bar.
    val scrollState = rememberScrollState()
    // Turning off the platform default width lets the card's own fractional sizing decide its
    // width instead of the standard dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 4.dp, vertical = 10.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The card takes two thirds of the available width and 92% of the height; the padding
            // on the outer Box keeps it off the window edges.
            Column(
                Modifier
                    .fillMaxWidth(2f / 3f)
                    .fillMaxHeight(0.92f)
                    .widthIn(min = 320.dp, max = 560.dp)
                    .background(DS.surface(isDark), Radius.dialogShape)
                    .border(1.dp, DS.border(isDark), Radius.dialogShape)
                    .padding(horizontal = 22.dp, vertical = 18.dp),
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Weight 1f lets a long title wrap inside the space left after the close icon,
                    // instead of pushing the icon out of the row.
                    Column(Modifier.weight(1f)) {
                        Text(
                            title,
                            color = DS.textPrimary(isDark),
                            style = MaterialTheme.typography.titleLarge.copy(lineHeight = 30.sp),
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The spacer sits inside the null check, so a missing hint leaves no empty
                        // gap under the title.
                        if (hint != null) {
                            Spacer(Modifier.height(8.dp))
                            Text(
                                hint,
                                color = DS.textMuted(isDark),
                                style = MaterialTheme.typography.labelSmall.copy(lineHeight = 18.sp),
                            )
                        }
                    }
                    // The icon and the bottom button use the same label text and both close
                    // through onDismiss.
                    IconButton(onDismiss) {
                        Icon(
                            painterResource(Res.drawable.ic_close),
                            t(TrKey.DATA_CLOSE),
                            Modifier.size(22.dp),
                            tint = DS.textMuted(isDark),
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                // Weight with fill gives this row all the height left between the header and the
                // bottom button, so the button stays on screen and only the body scrolls.
                Row(
                    Modifier.weight(1f, fill = true).fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Weight 1f leaves the scrollbar its own width to the right, outside the
                    // selectable area.
                    SelectionContainer(
                        Modifier.weight(1f).fillMaxHeight(),
                    ) {
                        Column(
                            Modifier
                                .fillMaxSize()
                                .verticalScroll(scrollState),
                        ) {
                            // Inside verticalScroll the children get unbounded height, so content
                            // should size to its own height rather than fill or weight vertically.
                            content()
                        }
                    }
                    // Полоса прокрутки вне [SelectionContainer], с общим scrollState.
                    PlatformVerticalScrollbar(
                        Modifier
                            .fillMaxHeight()
                            .padding(start = 4.dp),
                        scrollState,
                    )
                }
                Spacer(Modifier.height(14.dp))
                PrimaryButton(t(TrKey.DATA_CLOSE), onClick = onDismiss, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

/**
 * A click anywhere on the header row calls onToggle. The body text, if given, is drawn before the
 * bullets, and both appear only while expanded is true.
 */
@Composable
fun HelpAccordionItem(
    isDark: Boolean,
    title: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    showDividerBelow: Boolean,
    body: String? = null,
    bullets: List<String> = emptyList(),
) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .dsRoundedHoverClickable(isDark, shape = Radius.cardShape, onClick = onToggle)
                .padding(horizontal = 4.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The minimum width keeps the title's start position the same whichever arrow glyph is
            // shown.
            Text(
                if (expanded) "▼" else "▶",
                modifier = Modifier.widthIn(min = 14.dp),
                color = DS.blue600,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                title,
                modifier = Modifier.weight(1f),
                color = DS.textPrimary(isDark),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall.copy(lineHeight = 22.sp),
            )
        }
        // Opening runs a 220 ms expand with a 200 ms fade-in; closing runs a shorter 180 ms shrink
        // with a 160 ms fade-out. Once the exit finishes, the body leaves the layout.
        AnimatedVisibility(
            visible = expanded,
            enter = expandVertically(tween(220)) + fadeIn(tween(200)),
            exit = shrinkVertically(tween(180)) + fadeOut(tween(160)),
        ) {
            // The 28 dp start padding lines the body up under the title: 4 dp row padding + 14 dp
            // arrow minimum width + 10 dp spacing = 28 dp.
            Column(
                Modifier.padding(start = 28.dp, end = 4.dp, top = 0.dp, bottom = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                body?.let { t ->
                    Text(
                        t,
                        color = DS.textMuted(isDark),
                        style = MaterialTheme.typography.bodyMedium.copy(lineHeight = 24.sp),
                    )
                }
                // An empty list adds nothing. With a null body as well, an expanded item shows
                // only its 10 dp bottom padding.
                bullets.forEach { b ->
                    Text(
                        "• $b",
                        color = DS.textMuted(isDark),
                        style = MaterialTheme.typography.bodyMedium.copy(lineHeight = 22.sp),
                    )
                }
            }
        }
        // The divider uses the border colour at 55% alpha. An item given false has no separator
        // below it.
        if (showDividerBelow) {
            HorizontalDivider(color = DS.border(isDark).copy(alpha = 0.55f))
        }
    }
}
