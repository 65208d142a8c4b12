/*
 * Draws a chart settings rail whose width, chevron angle and visible layer all follow the `open`
 * flag owned by the caller, who is told of requested changes through `onOpenChange`. Two
 * `AnimatedVisibility` layers sit stacked in one `Box`. One holds the full panel and the other a
 * lone expand button. They cross-fade while the card width animates, and the chevron rotation
 * state is shared by both layers.
 */
package com.garvimex

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS
import com.garvimex.theme.Radius
import com.garvimex.ui.onboarding.pro.proOnboardingTarget
import com.garvimex.ui.onboarding.pro.ProOnboardingTarget
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_chevron_down
import org.jetbrains.compose.resources.painterResource

// Collapsible chart settings rail: animates between a full panel and a narrow strip
// that only shows an expand button.
@Composable
internal fun ChartSettingsSideRail(
    open: Boolean,
    onOpenChange: (Boolean) -> Unit,
    chartState: ChartState,
    isDark: Boolean,
) {
    // Both layers fill this animated width, so for the 320 ms transition between 40 dp and 196 dp
    // the panel is laid out at in-between widths, and the card clip keeps it inside the rounded
    // shape.
    val panelWidth by animateDpAsState(
        targetValue = if (open) 196.dp else 40.dp,
        animationSpec = tween(durationMillis = 320, easing = FastOutSlowInEasing),
        label = "chartSettingsWidth",
    )
    // This is kept as a `State` object rather than a delegated Float so it can be handed to the
    // panel content, which reads the angle itself: -90° when open and 90° when closed.
    val chevronRotationState = animateFloatAsState(
        targetValue = if (open) -90f else 90f,
        animationSpec = tween(durationMillis = 280, easing = FastOutSlowInEasing),
        label = "chartSettingsChevron",
    )
    // The collapsed button reads the same state. On opening, that button fades out in 90 ms, well
    // before the 280 ms turn ends, so most of the rotation is seen in the panel.
    val chevronRotation by chevronRotationState
    // The onboarding target modifier is on the whole card, so it covers whatever width the card
    // has at that moment. Zero content padding lets both layers reach the card edges.
    AppCard(
        isDark = isDark,
        modifier = Modifier
            .width(panelWidth)
            .fillMaxHeight()
            .clip(Radius.cardShape)
            .proOnboardingTarget(ProOnboardingTarget.ChartChannels),
        contentPadding = 0.dp,
    ) {
        Box(modifier = Modifier.fillMaxSize().clip(Radius.cardShape), contentAlignment = Alignment.TopStart) {
            // On entry the panel starts shifted right by an eighth of its width, about 24.5 dp at
            // 196 dp, while its fade waits 50 ms. On exit it slides a sixth of its width and fades
            // in only 140 ms.
            androidx.compose.animation.AnimatedVisibility(
                visible = open,
                modifier = Modifier.fillMaxSize(),
                enter = fadeIn(animationSpec = tween(220, delayMillis = 50)) +
                    slideInHorizontally(animationSpec = tween(320, easing = FastOutSlowInEasing)) { it / 8 },
                exit = fadeOut(animationSpec = tween(140)) +
                    slideOutHorizontally(animationSpec = tween(260, easing = FastOutSlowInEasing)) { it / 6 },
            ) {
                // The panel (with its own collapse button) comes from ChartSettingsPanel.
                ChartSettingsSideRailContent(
                    chartState = chartState,
                    isDark = isDark,
                    onOpenChange = onOpenChange,
                    chevronRotation = chevronRotationState,
                )
            }

            // The strip fades in only after a 100 ms delay, which limits how long it overlaps the
            // panel's fade-out when collapsing.
            androidx.compose.animation.AnimatedVisibility(
                visible = !open,
                modifier = Modifier.fillMaxSize(),
                enter = fadeIn(animationSpec = tween(200, delayMillis = 100)),
                exit = fadeOut(animationSpec = tween(90)),
            ) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    // This is the only control here that opens the rail; collapsing is left to the
                    // panel.
                    IconButton(
                        onClick = { onOpenChange(true) },
                        modifier = Modifier.padding(top = 8.dp).size(32.dp),
                    ) {
                        // An 18 dp icon centred in a 32 dp button leaves 7 dp on each side, and
                        // the button fits the 40 dp strip with 4 dp to spare either side.
                        Icon(
                            painter = painterResource(Res.drawable.ic_chevron_down),
                            contentDescription = t(TrKey.CHART_SETTINGS_EXPAND),
                            modifier = Modifier.size(18.dp).rotate(chevronRotation),
                            tint = DS.textMuted(isDark),
                        )
                    }
                }
            }
        }
    }
}
