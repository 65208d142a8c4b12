/*
 * Builds Compose dialog content that shows a legacy device's current non-off status and offers two
 * choices: continue recording, or save and switch off. It also holds two private layout helpers,
 * one for titled settings groups and one for labelled single-line text fields. The dialog keeps no
 * state of its own. Busy state, the decision and both actions come from the caller. The caller's
 * FocusRequester is handed to dialogInputModality and also attached to the Continue button, so
 * both must receive the same instance.
 */
package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvimex.device.localizedTitle
import com.garvimex.hid.deviceops.LegacyDeviceOps
import com.garvimex.theme.AppColors
import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton
import com.garvimex.theme.dialogFocusGroup
import com.garvimex.theme.dialogInputModality

/**
 * While isBusy is true, both buttons are disabled and a busy note appears under them. The decision
 * supplies only the status to display.
 */
@Composable
internal fun LegacyNonOffDecisionDialogContent(
    isDark: Boolean,
    firstButtonFocus: FocusRequester,
    isBusy: Boolean,
    decision: LegacyDeviceOps.LegacyNonOffDecision,
    onContinue: () -> Unit,
    onSafeSaveAndOff: () -> Unit
) {
    // Width is held between 480 and 600 dp. The same dialog shape is used for background and
    // border so their corners match.
    Column(
        modifier = Modifier.widthIn(480.dp, 600.dp)
            .background(DS.surface(isDark), Radius.dialogShape)
            .border(1.dp, DS.border(isDark), Radius.dialogShape)
            .padding(24.dp)
            .dialogInputModality(firstButtonFocus),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            t(TrKey.APP_LEGACY_RECORDING_TITLE),
            color = DS.textPrimary(isDark), fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
        // Inset panel that pairs a muted label with the device's current status.
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(DS.surface(isDark), Radius.panelShape)
                .border(1.dp, DS.border(isDark), Radius.panelShape)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                t(TrKey.APP_LEGACY_CURRENT_MODE_LABEL),
                color = DS.textMuted(isDark), style = MaterialTheme.typography.labelSmall
            )
            // The status title is resolved with LocalAppLanguage.current, so it follows the app
            // language rather than a fixed locale.
            Text(
                decision.status.localizedTitle(LocalAppLanguage.current),
                color = DS.textPrimary(isDark), fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall
            )
        }
        Text(
            t(TrKey.APP_LEGACY_SAVE_OR_CONTINUE),
            color = DS.textSub(isDark), style = MaterialTheme.typography.bodyMedium
        )
        // dialogFocusGroup wraps only the button row, keeping the two actions together as one
        // focus group.
        Row(
            modifier = Modifier.fillMaxWidth().dialogFocusGroup(),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Each click lambda checks isBusy on top of enabled, so neither callback runs while an
            // operation is in progress.
            SecondaryButton(
                text = t(TrKey.DEVICE_STATUS_CHANGE_CONTINUE_RECORDING),
                onClick = { if (!isBusy) onContinue() },
                isDark = isDark,
                modifier = Modifier.weight(1f)
                    .heightIn(min = 42.dp)
                    .focusRequester(firstButtonFocus),
                enabled = !isBusy
            )
            PrimaryButton(
                text = t(TrKey.APP_LEGACY_SAVE_AND_OFF),
                onClick = { if (!isBusy) onSafeSaveAndOff() },
                modifier = Modifier.weight(1f)
                    .heightIn(min = 42.dp),
                enabled = !isBusy
            )
        }
        // This note shows only in the busy state, explaining why both buttons are disabled.
        if (isBusy) {
            Text(
                t(TrKey.APP_DEVICE_OPERATION_BUSY),
                color = DS.textMuted(isDark), style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * The uppercase title and the panel Column are emitted as two siblings into the caller's layout,
 * not wrapped together. The caller's container therefore decides the gap between them. Content
 * runs in ColumnScope, so callers can use weight and alignment, with 12 dp between items.
 */
@Composable
private fun ConfigGroup(
    title: String,
    c: AppColors,
    content: @Composable ColumnScope.() -> Unit
) {
    Text(
        title.uppercase(),
        fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
        color = c.textMuted, letterSpacing = 1.sp
    )
    Column(
        modifier = Modifier.dashPanelSurface(c),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content
    )
}

/**
 * A single-line, monospace, 12 sp field with a label above it. visualTransformation defaults to
 * None, and a caller can pass a masking transformation for secret input without changing the
 * stored value.
 */
@Composable
private fun LabeledTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    c: AppColors,
    enabled: Boolean,
    keyboardOptions: KeyboardOptions,
    visualTransformation: androidx.compose.ui.text.input.VisualTransformation = androidx.compose.ui.text.input.VisualTransformation.None
) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(
            label,
            fontSize = 12.sp, fontWeight = FontWeight.Medium, color = c.textSub
        )
        // Modifier order matters here. clip comes before background so the fill follows the
        // rounded shape, and padding comes last so the text sits 10 by 8 dp inside the border
        // within the fixed 36 dp height.
        AppTextField(
            value = value, onValueChange = onValueChange,
            c = c, enabled = enabled,
            singleLine = true,
            textStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 12.sp, color = c.textPrimary),
            keyboardOptions = keyboardOptions,
            visualTransformation = visualTransformation,
            modifier = Modifier.fillMaxWidth()
                .height(36.dp)
                .clip(Radius.panelShape)
                .background(c.surfaceElev)
                .border(1.dp, c.border, Radius.panelShape)
                .padding(horizontal = 10.dp, vertical = 8.dp)
        )
    }
}
