/*
 * Shows a short-lived toast card at the top of a Box, driven by the shared ActionToastController
 * state. ActionToastHost collects the controller's current toast and copies it into a local
 * rendered slot. It also drives a MutableTransitionState, so the card animates in and out. A timer
 * keyed on the toast id asks the controller to dismiss once the visible interval has passed.
 * rendered is cleared only after the exit animation is idle, so the card keeps its content while
 * it slides out. DsActionToast draws the card, taking its fill, border, icon and text colours from
 * the tone and theme.
 */
package com.garvimex.theme

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.painterResource

/**
 * Time in milliseconds a toast stays before the host asks the controller to dismiss it, counted
 * from when its id first becomes current.
 */
private const val ACTION_TOAST_VISIBLE_MS = 3_600L
/**
 * Shared duration in milliseconds for the exit fade, slide and scale, so all three finish
 * together.
 */
private const val ACTION_TOAST_EXIT_MS = 260

private val ActionToastShape = RoundedCornerShape(20.dp)

/**
 * Floating top action toast card.
 */
@Composable
fun DsActionToast(
    message: String,
    isDark: Boolean,
    tone: FeedbackMessageTone = feedbackMessageTone(message),
    modifier: Modifier = Modifier,
    onDismiss: (() -> Unit)? = null,
) {
    // Only the accent half of the banner colour pair is used; it tints both the fill and the
    // border.
    val (_, accent) = feedbackMessageBannerColors(tone, isDark)
    val fg = feedbackMessageTextColor(tone, isDark)
    val text = feedbackMessageDisplayText(message)
    // An empty display text makes the composable emit nothing, so no blank card appears.
    if (text.isEmpty()) return

    // Opaque fill: blend surface → accent.
    val base = DS.surface(isDark)
    // The fill stays opaque because it is a lerp from the surface toward the accent. For example,
    // Warning mixes in 16% of the accent and Neutral only 8%.
    val toastFill = when (tone) {
        FeedbackMessageTone.Success -> lerp(base, accent, 0.14f)
        FeedbackMessageTone.Error -> lerp(base, accent, 0.12f)
        FeedbackMessageTone.Warning -> lerp(base, accent, 0.16f)
        FeedbackMessageTone.Neutral -> lerp(base, accent, 0.08f)
    }
    // Modifier order matters here. Shadow comes before clip so the shadow is not cut away. Clip
    // comes before background so the fill follows the rounded corners. Padding is last, so it sits
    // inside the border and the clickable area.
    val cardModifier = modifier
        .widthIn(min = 160.dp, max = 460.dp)
        .shadow(
            elevation = 8.dp,
            shape = ActionToastShape,
            ambientColor = Color.Black.copy(alpha = if (isDark) 0.28f else 0.1f),
            spotColor = Color.Black.copy(alpha = if (isDark) 0.32f else 0.14f),
        )
        .clip(ActionToastShape)
        .background(toastFill)
        .border(1.dp, accent.copy(alpha = 0.28f), ActionToastShape)
        .then(
            if (onDismiss != null) {
                // The card takes taps only when onDismiss is supplied; otherwise an empty Modifier
                // is chained.
                Modifier.clickable(onClick = onDismiss)
            } else {
                Modifier
            },
        )
        .padding(horizontal = 18.dp, vertical = 13.dp)

    Row(
        modifier = cardModifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null contentDescription because the text beside it carries the message.
        Icon(
            painter = painterResource(feedbackMessageLeadingIcon(tone)),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = fg,
        )
        Text(
            text = text,
            style = MaterialTheme.typography.bodyMedium,
            color = fg,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 3,
        )
    }
}

/**
 * Animated action toast host, shown at the top center of the enclosing `Box`.
 */
@Composable
fun BoxScope.ActionToastHost(
    isDark: Boolean,
    hostModifier: Modifier = Modifier,
) {
    val current by ActionToastController.current.collectAsState()
    // Holds the last toast shown, apart from current, so the exit animation still has content to
    // draw after current turns null.
    var rendered by remember { mutableStateOf<ActionToastData?>(null) }
    val transition = remember { MutableTransitionState(false) }

    // A non-null current replaces rendered and targets visible. A null current only targets hidden
    // and leaves rendered intact.
    LaunchedEffect(current) {
        if (current != null) {
            rendered = current
            transition.targetState = true
        } else {
            transition.targetState = false
        }
    }

    // Keyed on the id, so a toast with a new id restarts the countdown. After the delay it
    // dismisses only if that same id is still current, so a stale timer cannot close a newer
    // toast.
    LaunchedEffect(current?.id) {
        val activeId = current?.id ?: return@LaunchedEffect
        delay(ACTION_TOAST_VISIBLE_MS)
        if (ActionToastController.current.value?.id == activeId) {
            ActionToastController.dismiss()
        }
    }

    // rendered is cleared only once the exit has settled hidden and no toast is current. The
    // current check keeps a toast that arrives mid-exit from being wiped.
    LaunchedEffect(transition.isIdle, transition.currentState, current) {
        if (transition.isIdle && !transition.currentState && current == null) {
            rendered = null
        }
    }

    Box(
        modifier = hostModifier
            .align(Alignment.TopCenter)
            .padding(top = 16.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The transition state starts false, so even the first toast plays its enter animation.
        AnimatedVisibility(
            visibleState = transition,
            enter = fadeIn(animationSpec = tween(220)) +
                slideInVertically(
                    animationSpec = spring(
                        dampingRatio = 0.72f,
                        stiffness = Spring.StiffnessMediumLow,
                    ),
                    initialOffsetY = { fullHeight -> -(fullHeight + 24) },
                ) +
                scaleIn(
                    initialScale = 0.9f,
                    animationSpec = spring(
                        dampingRatio = 0.7f,
                        stiffness = Spring.StiffnessMediumLow,
                    ),
                ),
            exit = fadeOut(animationSpec = tween(ACTION_TOAST_EXIT_MS)) +
                slideOutVertically(
                    animationSpec = tween(ACTION_TOAST_EXIT_MS),
                ) { fullHeight -> -(fullHeight + 16) } +
                scaleOut(
                    targetScale = 0.92f,
                    animationSpec = tween(ACTION_TOAST_EXIT_MS),
                ),
        ) {
            // While rendered is null the animated area draws nothing.
            rendered?.let { toast ->
                DsActionToast(
                    message = toast.message,
                    isDark = isDark,
                    tone = toast.tone,
                    onDismiss = { ActionToastController.dismiss() },
                )
            }
        }
    }
}
