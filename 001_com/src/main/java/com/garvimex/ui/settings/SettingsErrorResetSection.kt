package com.garvimex.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS
import com.garvimex.theme.DangerButton
import com.garvimex.theme.SecondaryButton
import com.garvimex.theme.SectionTitle

/**
 * Device error reset (MR YES) and clearing its memory. The buttons only open confirmations,
 * which the settings screen shows and carries out.
 */
@Composable
fun SettingsErrorResetSection(
    isDark: Boolean,
    hasUsbDevice: Boolean,
    onErrorResetClick: () -> Unit,
    onEraseLogsClick: () -> Unit,
) {
    // Both actions need a real USB connection; the demo and .ecl files count as none.
    if (!hasUsbDevice) {
        SettingsEmptyState(t(TrKey.SETTINGS_CAT_ERROR_RESET_EMPTY), isDark)
        return
    }

    AppCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        SectionTitle(t(TrKey.SETTINGS_LEGACY_MR_YES_BUTTON), isDark)
        SettingsHint(t(TrKey.SETTINGS_LEGACY_MR_YES_TEXT), isDark)
        SecondaryButton(
            text = t(TrKey.SETTINGS_LEGACY_MR_YES_BUTTON),
            onClick = onErrorResetClick,
            isDark = isDark,
        )
    }

    AppCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        SectionTitle(t(TrKey.SETTINGS_DATA_MGMT), isDark)
        Text(
            text = t(TrKey.SETTINGS_DATA_DANGER),
            color = DS.red600,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(bottom = 6.dp),
        )
        SettingsHint(t(TrKey.SETTINGS_ERASE_TEXT), isDark)
        DangerButton(
            text = t(TrKey.SETTINGS_DATA_ERASE),
            onClick = onEraseLogsClick,
            isDark = isDark,
        )
    }
}
