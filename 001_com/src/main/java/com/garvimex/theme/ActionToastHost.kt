/*
 * Shows a transient feedback toast pinned to the top center of an enclosing Box, animated in and
 * out. ActionToastHost collects the current toast from ActionToastController and copies it into
 * local state. It then drives a MutableTransitionState through three effects: one shows or hides
 * the toast, one dismisses each toast id after 3600 ms, and one clears the local copy once the
 * exit finishes. DsActionToast draws the card itself, taking its tint, text color and icon from
 * the toast's tone.
 */
package com.garvimex.theme

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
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

/** Сколько показывается тост после появления */
private const val ACTION_TOAST_VISIBLE_MS = 3600L

/** Длительность фазы выхода */
private const val ACTION_TOAST_EXIT_MS = 260

// ── Тост ─────────────────────────────────────────────────────────────────────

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
    // Only the middle value of the banner color triple is used here; it serves as the accent for
    // both the background tint and the border.
    val (_, accent, _) = feedbackMessageBannerColors(tone, isDark)
    val fg = feedbackMessageTextColor(tone, isDark)
    val text = feedbackMessageDisplayText(message)
    // If the display text comes out empty, nothing is drawn at all, not even an empty card or
    // icon.
    if (text.isEmpty()) return
    val base = DS.surface(isDark)
    // The fraction is how much of the accent is blended into the surface color. For Warning, 0.16
    // gives 16% accent and 84% surface; Neutral gets the faintest tint.
    val tintFraction = when (tone) {
        FeedbackMessageTone.Success -> 0.14f
        FeedbackMessageTone.Error -> 0.12f
        FeedbackMessageTone.Warning -> 0.16f
        FeedbackMessageTone.Neutral -> 0.08f
    }
    // Plain solid background with a slight tone tint.
    val solidBg = lerp(base, accent, tintFraction)
    // Modifier order matters here. The shadow uses clip = false and comes before clip, so it is
    // drawn outside the rounded shape. Clip comes before background so the fill follows the
    // corners. The click handler is added only when onDismiss is given, and padding comes last so
    // the whole padded card stays tappable.
    Row(
        modifier = modifier
            .widthIn(min = 160.dp, max = 460.dp)
            .shadow(
                elevation = 8.dp,
                shape = ActionToastShape,
                clip = false,
                ambientColor = Color.Black.copy(alpha = if (isDark) 0.28f else 0.10f),
                spotColor = Color.Black.copy(alpha = if (isDark) 0.32f else 0.14f),
            )
            .clip(ActionToastShape)
            .background(solidBg)
            .border(1.dp, accent.copy(alpha = 0.28f), ActionToastShape)
            .then(
                if (onDismiss != null) Modifier.clickable { onDismiss() } else Modifier,
            )
            .padding(horizontal = 18.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the message text beside it already carries
        // the meaning.
        Icon(
            painter = painterResource(feedbackMessageLeadingIcon(tone)),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = fg,
        )
        // Long messages are cut to three lines with an ellipsis, so the card's height stays
        // bounded.
        Text(
            text = text,
            color = fg,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// ── Host ─────────────────────────────────────────────────────────────────────

/**
 * Animated action toast host, shown at the top center of the enclosing `Box`.
 */
@Composable
fun BoxScope.ActionToastHost(
    isDark: Boolean,
    hostModifier: Modifier = Modifier,
) {
    // Null means no toast is requested. A non-null value carries the id, message and tone.
    val toast by ActionToastController.current.collectAsState()

    // Локальная копия тоста для отрисовки
    var rendered by remember { mutableStateOf<ActionToastData?>(null) }
    // Starts hidden. Its targetState is flipped by the effect below, and isIdle and currentState
    // report when an animation has settled.
    val visibility = remember { MutableTransitionState(false) }

    // A new or changed toast is copied into rendered before the toast becomes visible. That local
    // copy is what keeps the content on screen after the controller drops back to null.
    LaunchedEffect(toast) {
        if (toast != null) {
            rendered = toast
            visibility.targetState = true
        } else {
            // Only the target is changed here; rendered is kept, so the exit animation still has
            // content to draw.
            visibility.targetState = false
        }
    }

    // Auto-dismiss через 3.6s для того же id
    LaunchedEffect(toast?.id) {
        // The timer is keyed on the id alone. A new id cancels the old timer and starts a fresh
        // one, while a change to the same id's contents keeps the running timer.
        val current = toast ?: return@LaunchedEffect
        delay(ACTION_TOAST_VISIBLE_MS)
        // The controller's live value is read again after the delay, so a toast that replaced this
        // one, or one already dismissed, is not dismissed by a stale timer.
        if (ActionToastController.current.value?.id == current.id) {
            ActionToastController.dismiss()
        }
    }

    // После полного exit — чистим rendered, чтобы не держать последнее сообщение
    LaunchedEffect(visibility.isIdle, visibility.currentState, toast) {
        // All three conditions must hold. If the exit is still running, or a new toast arrived
        // during it, the last message stays so the animation is not cut short.
        if (visibility.isIdle && !visibility.currentState && toast == null) {
            rendered = null
        }
    }

    // The TopCenter alignment on the host keeps it at the top center of the parent Box, whatever
    // size the parent has.
    Box(
        modifier = hostModifier.align(Alignment.TopCenter).padding(top = 16.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Size offsets are in pixels. The enter slide starts the card its own height plus 24 px
        // above its spot; a 60 px card starts at -84. All three exit parts share the 260 ms tween,
        // so they finish together.
        AnimatedVisibility(
            visibleState = visibility,
            enter =
                fadeIn(animationSpec = Motion.MED_TWEEN, initialAlpha = 0f) +
                    slideInVertically(
                        animationSpec =
                            spring(
                                dampingRatio = 0.72f,
                                stiffness = Spring.StiffnessMediumLow,
                            ),
                        initialOffsetY = { -(it + 24) },
                    ) +
                    scaleIn(
                        animationSpec = Motion.SPRING_MED,
                        initialScale = 0.9f,
                    ),
            exit =
                fadeOut(animationSpec = tween(ACTION_TOAST_EXIT_MS), targetAlpha = 0f) +
                    slideOutVertically(
                        animationSpec = tween(ACTION_TOAST_EXIT_MS),
                        targetOffsetY = { -(it + 16) },
                    ) +
                    scaleOut(animationSpec = tween(ACTION_TOAST_EXIT_MS), targetScale = 0.92f),
        ) {
            // Reads rendered, not toast, so the last message stays visible while the card fades
            // and slides out. Tapping the card calls the controller's dismiss.
            rendered?.let { data ->
                DsActionToast(
                    message = data.message,
                    isDark = isDark,
                    tone = data.tone,
                    onDismiss = ActionToastController::dismiss,
                )
            }
        }
    }
}
