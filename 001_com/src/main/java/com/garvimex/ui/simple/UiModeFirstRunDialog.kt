/*
 * Shows a modal first-run dialog where the user picks one of two UI modes and confirms it. The
 * choice lives in remembered state in UiModeFirstRunDialog. Each of the two cards gets a flag
 * saying whether it matches that state, plus a callback that overwrites it, so only one card is
 * drawn as selected at a time. Confirming stores the mode through UiModePrefs, schedules
 * onboarding only for SIMPLE, and then passes the choice to the caller. Each card draws its bullet
 * lines through a small row helper that puts a marker beside the text.
 */
package com.garvimex.ui.simple

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.garvimex.TrKey
import com.garvimex.common.SimpleOnboardingPrefs
import com.garvimex.common.UiMode
import com.garvimex.common.UiModePrefs
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius

/**
 * Первый запуск приложения: выбор **Simple** или **Pro**.
 * При подтверждении Simple планируется онбординг.
 */
@Composable
fun UiModeFirstRunDialog(onConfirmed: (UiMode) -> Unit) {
    // The theme flag is read once here and passed down as a plain parameter, and every DS color in
    // the cards and bullets is resolved from it.
    val isDark = LocalThemeIsDark.current.value
    // The selection starts at SIMPLE, so confirming without tapping a card stores SIMPLE and
    // schedules onboarding.
    var selected by remember { mutableStateOf(UiMode.SIMPLE) }

    // The dismiss lambda is empty, so a back press or outside tap leaves the dialog open and the
    // confirm button is the only way to close it.
    Dialog(onDismissRequest = { /* без закрытия мимо выбора */ }) {
        Column(
            modifier =
                Modifier
                    .widthIn(min = 400.dp, max = 520.dp)
                    .background(DS.surface(isDark), Radius.dialogShape)
                    .border(1.dp, DS.border(isDark), Radius.dialogShape)
                    .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = t(TrKey.UI_MODE_FIRST_RUN_TITLE),
                color = DS.textPrimary(isDark),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = t(TrKey.UI_MODE_FIRST_RUN_MESSAGE),
                color = DS.textMuted(isDark),
                style = MaterialTheme.typography.bodyMedium,
            )

            // Tapping a card rewrites the shared selection, which recomposes both cards, so the
            // previously selected one loses its accent.
            UiModeFirstRunModeCard(
                title = t(TrKey.UI_MODE_SIMPLE),
                lead = t(TrKey.UI_MODE_FIRST_RUN_SIMPLE_LEAD),
                bullets =
                    listOf(
                        t(TrKey.UI_MODE_FIRST_RUN_SIMPLE_B1),
                        t(TrKey.UI_MODE_FIRST_RUN_SIMPLE_B2),
                        t(TrKey.UI_MODE_FIRST_RUN_SIMPLE_B3),
                    ),
                selected = selected == UiMode.SIMPLE,
                onSelect = { selected = UiMode.SIMPLE },
                isDark = isDark,
            )

            UiModeFirstRunModeCard(
                title = t(TrKey.UI_MODE_PRO),
                lead = t(TrKey.UI_MODE_FIRST_RUN_PRO_LEAD),
                bullets =
                    listOf(
                        t(TrKey.UI_MODE_FIRST_RUN_PRO_B1),
                        t(TrKey.UI_MODE_FIRST_RUN_PRO_B2),
                        t(TrKey.UI_MODE_FIRST_RUN_PRO_B3),
                    ),
                selected = selected == UiMode.PRO,
                onSelect = { selected = UiMode.PRO },
                isDark = isDark,
            )

            // The confirm handler first stores the mode, then schedules onboarding for SIMPLE,
            // then calls onConfirmed, so the caller runs after the preference is already written.
            // Each step reads the selection as it stands at click time.
            PrimaryButton(
                text = t(TrKey.UI_MODE_FIRST_RUN_CONFIRM),
                onClick = {
                    UiModePrefs.setMode(selected)
                    if (selected == UiMode.SIMPLE) {
                        SimpleOnboardingPrefs.scheduleAfterFirstRun()
                    }
                    onConfirmed(selected)
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

@Composable
private fun UiModeFirstRunModeCard(
    title: String,
    lead: String,
    bullets: List<String>,
    selected: Boolean,
    onSelect: () -> Unit,
    isDark: Boolean,
) {
    // One interaction source feeds both the clickable and the hover and press collectors, so the
    // fill reacts to the same pointer events that trigger onSelect.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val pressed by interactionSource.collectIsPressedAsState()

    val accent = DS.blue600
    val borderColor = if (selected) accent else DS.border(isDark)
    // The fill checks selection before hover or press. For example, a selected card under the
    // pointer in dark theme keeps the accent at 0.22 alpha rather than the hover overlay.
    val fill =
        if (selected) {
            if (isDark) accent.copy(alpha = 0.22f) else accent.copy(alpha = 0.10f)
        } else if (hovered || pressed) {
            DS.hoverOverlay(isDark)
        } else {
            DS.controlIdleFill(isDark)
        }

    Surface(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(Radius.controlShape)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onSelect,
                ),
        shape = Radius.controlShape,
        color = fill,
        border = BorderStroke(1.dp, borderColor),
        shadowElevation = 0.dp,
        tonalElevation = 0.dp,
    ) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The radio button calls the same onSelect, so a tap on either the radio or the card
            // surface selects the card.
            RadioButton(
                selected = selected,
                onClick = onSelect,
                modifier = Modifier.padding(top = 2.dp),
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = title,
                    color = DS.textPrimary(isDark),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = lead,
                    color = DS.textMuted(isDark),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Bullets render in list order under the lead text; an empty list leaves just the
                // title and lead.
                bullets.forEach { line ->
                    UiModeFirstRunBullet(text = line, isDark = isDark)
                }
            }
        }
    }
}

@Composable
private fun UiModeFirstRunBullet(
    text: String,
    isDark: Boolean,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The marker always uses the fixed blue600 accent in both themes, while the bullet text
        // follows the theme's primary text color.
        Text(
            text = "•",
            color = DS.blue600,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            text = text,
            color = DS.textPrimary(isDark),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
