package com.garvimex.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.dp
import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.common.UiFontScale
import com.garvimex.common.UiFontScalePrefs
import com.garvimex.common.UiMode
import com.garvimex.common.UiModePrefs
import com.garvimex.t
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.SectionTitle
import com.garvimex.theme.SettingsToggleChip
import com.garvimex.theme.dsRoundedHoverClickable
import com.garvimex.ui.onboarding.pro.ProOnboardingTarget
import com.garvimex.ui.onboarding.pro.proOnboardingTarget
import com.russhwolf.settings.Settings

/**
 * Interface: UI mode (only while Simple is visible to the user), theme, font size and language.
 * Cards go straight into the settings screen column, so their Y in the parent is the offset
 * inside the scroll that the tour reads.
 */
@Composable
fun SettingsInterfaceSection(
    isDark: Boolean,
    scrollAnchorYs: SnapshotStateMap<ProOnboardingTarget, Float>,
    onLanguageChange: ((AppLanguage) -> Unit)?,
    onUiModeChange: ((UiMode) -> Unit)?,
) {
    // Simple mode is hidden by UiModePrefs' own flag; without it there is nothing to choose.
    if (UiModePrefs.isSimpleModeUserVisible()) {
        var uiMode by remember { mutableStateOf(UiModePrefs.mode()) }
        AppCard(
            isDark = isDark,
            modifier = Modifier
                .fillMaxWidth()
                .settingsTourAnchor(ProOnboardingTarget.SettingsUiMode, scrollAnchorYs),
        ) {
            SectionTitle(t(TrKey.UI_MODE_SECTION_TITLE), isDark)
            for ((mode, labelKey, hintKey) in listOf(
                Triple(UiMode.SIMPLE, TrKey.UI_MODE_SIMPLE, TrKey.UI_MODE_SIMPLE_HINT),
                Triple(UiMode.PRO, TrKey.UI_MODE_PRO, TrKey.UI_MODE_PRO_HINT),
            )) {
                SettingsRadioRow(
                    label = t(labelKey),
                    hint = t(hintKey),
                    selected = uiMode == mode,
                    onSelect = {
                        // Stored first, then reported, the same order as the first-run dialog.
                        if (uiMode != mode) {
                            uiMode = mode
                            UiModePrefs.setMode(mode)
                            onUiModeChange?.invoke(mode)
                        }
                    },
                    isDark = isDark,
                )
            }
        }
    }

    // The theme local is a MutableState: flipping it recolours the app at once, and the stored
    // "theme" flag is what AppTheme reads on the next start.
    val themeState = LocalThemeIsDark.current
    AppCard(
        isDark = isDark,
        modifier = Modifier
            .fillMaxWidth()
            .settingsTourAnchor(ProOnboardingTarget.SettingsAppearance, scrollAnchorYs),
    ) {
        SectionTitle(t(TrKey.SETTINGS_APPEARANCE), isDark)
        SettingsHint(t(TrKey.SETTINGS_THEME_HINT), isDark)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SettingsToggleChip(
                text = t(TrKey.SETTINGS_THEME_LIGHT),
                selected = !themeState.value,
                onClick = {
                    themeState.value = false
                    Settings().putBoolean("theme", false)
                },
                isDark = isDark,
            )
            SettingsToggleChip(
                text = t(TrKey.SETTINGS_THEME_DARK),
                selected = themeState.value,
                onClick = {
                    themeState.value = true
                    Settings().putBoolean("theme", true)
                },
                isDark = isDark,
            )
        }
    }

    // The version rises on every save, so reading it re-reads the stored scale.
    val fontScaleRev by UiFontScalePrefs.version.collectAsState()
    val fontScale = remember(fontScaleRev) { UiFontScalePrefs.scale() }
    AppCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        SectionTitle(t(TrKey.SETTINGS_FONT_SECTION), isDark)
        SettingsHint(t(TrKey.SETTINGS_FONT_HINT), isDark)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for ((scale, labelKey) in listOf(
                UiFontScale.SMALL to TrKey.SETTINGS_FONT_SMALL,
                UiFontScale.MEDIUM to TrKey.SETTINGS_FONT_MEDIUM,
                UiFontScale.LARGE to TrKey.SETTINGS_FONT_LARGE,
                UiFontScale.EXTRA_LARGE to TrKey.SETTINGS_FONT_EXTRA_LARGE,
            )) {
                SettingsToggleChip(
                    text = t(labelKey),
                    selected = fontScale == scale,
                    onClick = { UiFontScalePrefs.setScale(scale) },
                    isDark = isDark,
                )
            }
        }
    }

    // The selected chip follows the provided language; the caller updates and stores it.
    val appLang = LocalAppLanguage.current
    AppCard(
        isDark = isDark,
        modifier = Modifier
            .fillMaxWidth()
            .settingsTourAnchor(ProOnboardingTarget.SettingsLanguage, scrollAnchorYs),
    ) {
        SectionTitle(t(TrKey.SETTINGS_LANG_SECTION), isDark)
        SettingsHint(t(TrKey.SETTINGS_LANG_LABEL), isDark)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for ((lang, labelKey) in listOf(
                AppLanguage.RU to TrKey.SETTINGS_LANG_RU,
                AppLanguage.EN to TrKey.SETTINGS_LANG_EN,
            )) {
                SettingsToggleChip(
                    text = t(labelKey),
                    selected = appLang == lang,
                    onClick = { if (appLang != lang) onLanguageChange?.invoke(lang) },
                    isDark = isDark,
                )
            }
        }
    }
}

/**
 * Settings tour target: highlight frame and the item's Y in the screen column (the item must be a direct
 * child of the scrolling column). Overwritten on every layout pass.
 */
internal fun Modifier.settingsTourAnchor(
    target: ProOnboardingTarget,
    scrollAnchorYs: SnapshotStateMap<ProOnboardingTarget, Float>,
): Modifier = this
    .proOnboardingTarget(target)
    .onGloballyPositioned { coords -> scrollAnchorYs[target] = coords.positionInParent().y }

/** Muted explanation line under the card title. */
@Composable
internal fun SettingsHint(text: String, isDark: Boolean) {
    Text(
        text = text,
        color = DS.textMuted(isDark),
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(bottom = 10.dp),
    )
}

/** Choice row: radio button, label and explanation; clicking the row selects the item. */
@Composable
internal fun SettingsRadioRow(
    label: String,
    hint: String,
    selected: Boolean,
    onSelect: () -> Unit,
    isDark: Boolean,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .dsRoundedHoverClickable(isDark = isDark, onClick = onSelect)
            .padding(horizontal = 6.dp, vertical = 4.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The row takes the click, so the button gets none of its own.
        RadioButton(selected = selected, onClick = null)
        Column(modifier = Modifier.weight(1f)) {
            Text(label, color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodyMedium)
            if (hint.isNotBlank()) {
                Text(hint, color = DS.textMuted(isDark), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
