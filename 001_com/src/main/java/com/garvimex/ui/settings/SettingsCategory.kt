/*
 * Defines the settings sections and the Compose pieces that show them: a side navigation list, a
 * heading for the current section, and a muted empty-state line. The enum gives each section a
 * title key, a description key and an icon, and the nav and header turn these into text through
 * t(...) and into an image through painterResource. Selection is not stored here. The caller
 * passes in the selected category, gets clicks back through onSelect, and must recompose with the
 * new value for the highlight to move. The onboarding mapping lets a guided step find the section
 * that hosts its control.
 */
package com.garvimex.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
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
import com.garvimex.t
import com.garvimex.TrKey
import com.garvimex.theme.DS
import com.garvimex.theme.Radius
import com.garvimex.ui.onboarding.pro.ProOnboardingTarget
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_alert_triangle
import norvonix.common.generated.resources.ic_cable
import norvonix.common.generated.resources.ic_calendar
import norvonix.common.generated.resources.ic_info
import norvonix.common.generated.resources.ic_layers
import norvonix.common.generated.resources.ic_refresh
import norvonix.common.generated.resources.ic_thermostat
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/**
 * Entry order is display order, because the nav walks entries from first to last, so adding an
 * entry adds a row in that position.
 */
enum class SettingsCategory(
    val titleKey: TrKey,
    val descKey: TrKey,
    val iconRes: DrawableResource
) {
    Interface(
        TrKey.SETTINGS_CAT_INTERFACE,
        TrKey.SETTINGS_CAT_INTERFACE_DESC,
        Res.drawable.ic_layers
    ),
    Units(
        TrKey.SETTINGS_CAT_UNITS,
        TrKey.SETTINGS_CAT_UNITS_DESC,
        Res.drawable.ic_thermostat
    ),
    DateTime(
        TrKey.SETTINGS_CAT_DATETIME,
        TrKey.SETTINGS_CAT_DATETIME_DESC,
        Res.drawable.ic_calendar
    ),
    Connection(
        TrKey.SETTINGS_CAT_CONNECTION,
        TrKey.SETTINGS_CAT_CONNECTION_DESC,
        Res.drawable.ic_cable
    ),
    ErrorReset(
        TrKey.SETTINGS_CAT_ERROR_RESET,
        TrKey.SETTINGS_CAT_ERROR_RESET_DESC,
        Res.drawable.ic_alert_triangle
    ),
    Updates(
        TrKey.SETTINGS_CAT_UPDATES,
        TrKey.SETTINGS_CAT_UPDATES_DESC,
        Res.drawable.ic_refresh
    ),
    System(
        TrKey.SETTINGS_CAT_SYSTEM,
        TrKey.SETTINGS_CAT_SYSTEM_DESC,
        Res.drawable.ic_info
    )
}

/**
 * Maps a [ProOnboardingTarget] step to the [SettingsCategory] that hosts the UI.
 */
fun ProOnboardingTarget.toSettingsCategory(): SettingsCategory? = when (this) {
    // Three onboarding steps share one branch and all open the Interface section.
    ProOnboardingTarget.SettingsUiMode,
    ProOnboardingTarget.SettingsAppearance,
    ProOnboardingTarget.SettingsLanguage,
    -> SettingsCategory.Interface
    ProOnboardingTarget.SettingsUnits -> SettingsCategory.Units
    ProOnboardingTarget.SettingsDateFormat -> SettingsCategory.DateTime
    // Any target not listed here falls to else and yields null, so callers must handle steps that
    // have no settings section.
    ProOnboardingTarget.SettingsDiagnostics -> SettingsCategory.System
    else -> null
}

/**
 * A vertical list, 232dp wide, that fills the available height and scrolls when its rows don't
 * fit; its first item is the settings title, then one row per category.
 */
@Composable
internal fun SettingsCategoryNav(
    selected: SettingsCategory,
    onSelect: (SettingsCategory) -> Unit,
    isDark: Boolean,
    modifier: Modifier = Modifier,
) {
    val scroll = rememberScrollState()
    Column(
        modifier
            .width(232.dp)
            .fillMaxHeight()
            .padding(start = 4.dp, top = 4.dp, end = 12.dp, bottom = 8.dp)
            .verticalScroll(scroll),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = t(TrKey.SETTINGS_TITLE),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            color = DS.textPrimary(isDark),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        SettingsCategory.entries.forEach { category ->
            val interaction = remember(category.ordinal) { MutableInteractionSource() }
            val hovered by interaction.collectIsHoveredAsState()
            val isSelected = category == selected
            // Selected takes priority over hovered, so hovering the current row leaves it
            // highlighted. For example, a selected and hovered row in dark mode still gets blue600
            // at 22% alpha.
            val bg = when {
                isSelected -> if (isDark) DS.blue600.copy(alpha = 0.22f) else DS.blue50
                hovered -> DS.buttonSecondaryBaseBg(isDark)
                else -> DS.surface(isDark)
            }
            // One colour is shared by the icon and the label, so both switch to the accent colour
            // together when the row is selected.
            val fg = if (isSelected) {
                if (isDark) DS.blue400 else DS.blue700
            } else {
                DS.textSub(isDark)
            }
            // hoverable and clickable share the same interaction source, which is what lets
            // collectIsHoveredAsState see the pointer. With indication = null there is no press
            // effect, so the background colour is the only feedback. Padding comes after
            // clickable, so the padded area also responds to clicks.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(Radius.controlShape)
                    .background(bg, Radius.controlShape)
                    .hoverable(interaction)
                    .clickable(
                        interactionSource = interaction,
                        indication = null,
                        onClick = { onSelect(category) },
                    )
                    .padding(horizontal = 10.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // No content description is given, since the text next to the icon already names
                // the row.
                Icon(
                    painterResource(category.iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = fg,
                )
                Text(
                    text = t(category.titleKey),
                    color = fg,
                    fontWeight = FontWeight.Normal,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Heading for the open section: its translated title, with the translated description in a
 * smaller, muted style below it.
 */
@Composable
internal fun SettingsCategoryHeader(category: SettingsCategory, isDark: Boolean) {
    Column(
        Modifier.fillMaxWidth().padding(bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = t(category.titleKey),
            color = DS.textPrimary(isDark),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            text = t(category.descKey),
            color = DS.textMuted(isDark),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Shows message as given, with no translation, so the caller supplies text that is ready to
 * display.
 */
@Composable
internal fun SettingsEmptyState(message: String, isDark: Boolean) {
    Text(
        text = message,
        modifier = Modifier.padding(vertical = 12.dp),
        color = DS.textMuted(isDark),
        style = MaterialTheme.typography.bodyMedium,
    )
}
