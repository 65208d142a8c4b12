package com.garvimex.online.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.Radius
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_alert_triangle
import norvonix.common.generated.resources.ic_circle_check
import norvonix.common.generated.resources.ic_circle_dot
import org.jetbrains.compose.resources.painterResource

// Empty-state card shown when the device is off: a warning icon followed by
// title, body and hint texts.
@Composable
internal fun DeviceOffOnlineEmpty(isDark: Boolean) {
    Box(
        Modifier
            .fillMaxSize()
            .background(DS.surface(isDark), Radius.cardShape)
            .border(1.dp, DS.border(isDark), Radius.cardShape)
            .padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Capping the width at 440dp keeps the centered text lines short on wide layouts.
        Column(
            modifier = Modifier.widthIn(max = 440.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The amber tint is stronger on dark surfaces (0.18 alpha) than on light ones (0.12)
            // so the badge stays visible.
            Box(
                Modifier
                    .size(56.dp)
                    .clip(Radius.controlShape)
                    .background(
                        if (isDark) DS.amber500.copy(alpha = 0.18f) else DS.amber500.copy(alpha = 0.12f),
                        Radius.controlShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(Res.drawable.ic_alert_triangle),
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = DS.amber500,
                )
            }
            Text(
                text = t(TrKey.ONLINE_DEVICE_OFF_TITLE),
                color = DS.textPrimary(isDark),
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                text = t(TrKey.ONLINE_DEVICE_OFF_BODY),
                color = DS.textSub(isDark),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = t(TrKey.ONLINE_DEVICE_OFF_HINT),
                color = DS.textMuted(isDark),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun HeaderDivider(isDark: Boolean) {
    // The divider is 1dp wide and half the row's height, centered by the parent's alignment.
    Box(
        Modifier
            .fillMaxHeight(0.5f)
            .width(1.dp)
            .background(DS.surfaceDivider(isDark)),
    )
}

/**
 * This header slot shows the sync state: a spinner while busy, an amber button calling `sync` when
 * data is unsynced, and otherwise a check icon.
 */
@Composable
private fun HeaderSyncSlot(
    isDark: Boolean,
    hasUnsynced: Boolean,
    syncBusy: Boolean,
    levelDeviceOff: Boolean,
    sync: () -> Unit,
) {
    // The slot is fixed at 28dp, so the header keeps the same width whether the button, the
    // spinner or the check is showing. Both animated children below are placed in this same box
    // and overlap.
    Box(Modifier.size(28.dp), contentAlignment = Alignment.Center) {
        // The amber sync button appears only when there is unsynced data and no sync is running.
        // While a sync runs, it fades and shrinks to 80% as it leaves.
        AnimatedVisibility(
            visible = !syncBusy && hasUnsynced,
            enter = fadeIn(Motion.MED_TWEEN) + scaleIn(Motion.SPRING_MED, initialScale = 0.8f),
            exit = fadeOut(Motion.FAST_TWEEN) + scaleOut(Motion.TWEEN_FAST, targetScale = 0.8f),
        ) {
            // Clipping before `clickable` keeps the press ripple inside the control shape.
            Box(
                Modifier
                    .size(28.dp)
                    .clip(Radius.controlShape)
                    .background(DS.amber500, Radius.controlShape)
                    .clickable(onClick = sync),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painterResource(Res.drawable.ic_circle_dot),
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(16.dp),
                )
            }
        }
        // `contentKey = { it }` means the swap animation runs only when `syncBusy` flips. The
        // outgoing and incoming states scale between 60% and full size.
        AnimatedContent(
            targetState = syncBusy,
            transitionSpec = {
                (fadeIn(Motion.MED_TWEEN) + scaleIn(Motion.SPRING_MED, initialScale = 0.6f))
                    .togetherWith(fadeOut(Motion.FAST_TWEEN) + scaleOut(Motion.TWEEN_FAST, targetScale = 0.6f))
            },
            contentKey = { it },
            label = "header-sync-slot",
        ) { busy ->
            if (busy) {
                Box(
                    Modifier
                        .size(28.dp)
                        .clip(Radius.controlShape)
                        .background(DS.surface(isDark), Radius.controlShape)
                        .border(1.dp, DS.border(isDark), Radius.controlShape),
                    contentAlignment = Alignment.Center,
                ) { LoaderD(color = AppAccent, size = 16) }
            } else {
                Box(
                    Modifier
                        .size(28.dp)
                        .clip(Radius.controlShape)
                        .background(DS.muted(isDark), Radius.controlShape)
                        .border(1.dp, DS.border(isDark), Radius.controlShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // When the device is off, the idle check icon uses the disabled color.
                    val tint = if (levelDeviceOff) DS.textDisabled(isDark) else DS.textPrimary(isDark)
                    Icon(
                        painterResource(Res.drawable.ic_circle_check),
                        contentDescription = null,
                        tint = tint,
                        modifier = Modifier.size(14.dp),
                    )
                }
            }
        }
    }
}
