/*
 * Shows a modal dialog in which the user picks the Modern or Legacy spreadsheet format for a
 * report. While visible is false the dialog renders nothing. Otherwise it shows a translated title
 * and message, two option rows and a cancel button. Each row passes its format to onSelect, while
 * cancel and any outside dismissal call onDismiss. The dialog never clears visible itself, so the
 * caller must hide it after either callback. Both rows use a private helper that tracks hover to
 * swap their fill and border colors.
 */
package com.garvimex.ui.report

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.reports.ReportXlsFormat
import com.garvimex.theme.DS
import com.garvimex.theme.Dimens
import com.garvimex.theme.HoverInfoIcon
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton

@Composable
fun ReportXlsFormatPickerDialog(
    visible: Boolean,
    onDismiss: () -> Unit,
    onSelect: (ReportXlsFormat) -> Unit,
    lang: AppLanguage
) {
    // Returning before Dialog is called means no dialog window exists while hidden, and showing it
    // again composes it fresh.
    if (!visible) return
    val isDark = LocalThemeIsDark.current.value
    // The translator lambda is remembered per language, so the same function instance is reused
    // across recompositions and rebuilt only when lang changes.
    val t: (TrKey) -> String = remember(lang) { { key: TrKey -> I18n.string(lang, key) } }
    // Turning off the platform default width lets the widthIn bounds below, from 360 to 440 dp,
    // decide the dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The shape is clipped before the background and border are drawn so the corners stay
        // rounded, and padding comes last so it insets the content inside the border.
        Column(
            modifier = Modifier
                .widthIn(min = 360.dp, max = 440.dp)
                .clip(Radius.dialogShape)
                .background(DS.surface(isDark), Radius.dialogShape)
                .border(1.dp, DS.border(isDark), Radius.dialogShape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    t(TrKey.REPORT_XLS_FORMAT_TITLE),
                    style = MaterialTheme.typography.titleMedium,
                    color = DS.textPrimary(isDark),
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    t(TrKey.REPORT_XLS_FORMAT_MESSAGE),
                    style = MaterialTheme.typography.bodySmall,
                    color = DS.textMuted(isDark)
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Choosing a row only reports the format through onSelect, and closing the dialog
                // is left to the caller.
                ReportXlsFormatOptionRow(
                    label = t(TrKey.REPORT_XLS_FORMAT_MODERN),
                    info = t(TrKey.REPORT_XLS_FORMAT_MODERN_INFO),
                    isDark = isDark,
                    onClick = { onSelect(ReportXlsFormat.Modern) }
                )
                ReportXlsFormatOptionRow(
                    label = t(TrKey.REPORT_XLS_FORMAT_LEGACY),
                    info = t(TrKey.REPORT_XLS_FORMAT_LEGACY_INFO),
                    isDark = isDark,
                    onClick = { onSelect(ReportXlsFormat.Legacy) }
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // The cancel label is looked up directly rather than through t, which gives the
                // same text for the same lang.
                SecondaryButton(
                    text = I18n.string(lang, TrKey.SETTINGS_CANCEL),
                    onClick = onDismiss,
                    isDark = isDark
                )
            }
        }
    }
}

@Composable
private fun ReportXlsFormatOptionRow(
    label: String,
    info: String,
    isDark: Boolean,
    onClick: () -> Unit
) {
    // One interaction source is shared by hoverable and clickable, so the hover state read on the
    // next line covers the whole row.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // When hovered, both the fill and the border switch to their hover colors, and they return to
    // the normal secondary colors when the pointer leaves.
    val bg = if (hovered) DS.buttonSecondaryFillHover(isDark) else DS.buttonSecondaryFill(isDark)
    val border = if (hovered) DS.buttonSecondaryHoverBg(isDark) else DS.buttonSecondaryOutline(isDark)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(Dimens.buttonMinHeight)
            .clip(Radius.controlShape)
            .background(bg, Radius.controlShape)
            .border(1.dp, border, Radius.controlShape)
            .hoverable(interactionSource = interaction)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight of 1f gives the label all leftover width, which keeps the info icon pinned to
        // the row's right end.
        Text(
            label,
            style = MaterialTheme.typography.labelLarge,
            color = DS.buttonSecondaryFg(isDark),
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f)
        )
        HoverInfoIcon(text = info, isDark = isDark)
    }
}
