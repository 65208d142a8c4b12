package com.garvimex.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.I18n
import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.common.PressureHpaDisplayUnit
import com.garvimex.common.PressureKgfDisplayUnit
import com.garvimex.common.TemperatureDisplayUnit
import com.garvimex.t
import com.garvimex.theme.ActionToastController
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SectionTitle
import com.garvimex.theme.SettingsToggleChip
import com.garvimex.ui.onboarding.pro.ProOnboardingTarget

/**
 * Display units: temperature, two kinds of pressure and the number of decimals.
 * The choice collects in a draft and is written to [DisplayUnitsPrefs] by the "Apply" button.
 */
@Composable
fun SettingsUnitsSection(
    isDark: Boolean,
    scrollAnchorYs: SnapshotStateMap<ProOnboardingTarget, Float>,
) {
    val appLang = LocalAppLanguage.current
    // The draft is re-seeded whenever the stored values change (each setter bumps the version).
    val version by DisplayUnitsPrefs.version.collectAsState()
    var temperature by remember(version) { mutableStateOf(DisplayUnitsPrefs.temperatureUnit()) }
    var pressureHpa by remember(version) { mutableStateOf(DisplayUnitsPrefs.pressureHpaUnit()) }
    var pressureKgf by remember(version) { mutableStateOf(DisplayUnitsPrefs.pressureKgfUnit()) }
    var decimals by remember(version) { mutableStateOf(DisplayUnitsPrefs.valueDecimals()) }
    val changed = temperature != DisplayUnitsPrefs.temperatureUnit() ||
        pressureHpa != DisplayUnitsPrefs.pressureHpaUnit() ||
        pressureKgf != DisplayUnitsPrefs.pressureKgfUnit() ||
        decimals != DisplayUnitsPrefs.valueDecimals()

    AppCard(
        isDark = isDark,
        modifier = Modifier
            .fillMaxWidth()
            .settingsTourAnchor(ProOnboardingTarget.SettingsUnits, scrollAnchorYs),
    ) {
        SectionTitle(t(TrKey.SETTINGS_UNITS_SECTION), isDark)

        UnitsGroupLabel(t(TrKey.SETTINGS_UNITS_TEMP), isDark)
        UnitsChipRow(
            options = listOf(
                TemperatureDisplayUnit.CELSIUS to TrKey.SETTINGS_UNITS_TEMP_C,
                TemperatureDisplayUnit.FAHRENHEIT to TrKey.SETTINGS_UNITS_TEMP_F,
            ),
            selected = temperature,
            onSelect = { temperature = it },
            isDark = isDark,
        )

        UnitsGroupLabel(t(TrKey.SETTINGS_UNITS_PRESS_HPA), isDark)
        UnitsChipRow(
            options = listOf(
                PressureHpaDisplayUnit.HPA to TrKey.SETTINGS_UNITS_PRESS_HPA_HPA,
                PressureHpaDisplayUnit.KPA to TrKey.SETTINGS_UNITS_PRESS_HPA_KPA,
                PressureHpaDisplayUnit.MMHG to TrKey.SETTINGS_UNITS_PRESS_HPA_MMHG,
            ),
            selected = pressureHpa,
            onSelect = { pressureHpa = it },
            isDark = isDark,
        )

        UnitsGroupLabel(t(TrKey.SETTINGS_UNITS_PRESS_KGF), isDark)
        UnitsChipRow(
            options = listOf(
                PressureKgfDisplayUnit.KGF_PER_CM2 to TrKey.SETTINGS_UNITS_PRESS_KGF_NATIVE,
                PressureKgfDisplayUnit.MPA to TrKey.SETTINGS_UNITS_PRESS_KGF_MPA,
                PressureKgfDisplayUnit.BAR to TrKey.SETTINGS_UNITS_PRESS_KGF_BAR,
                PressureKgfDisplayUnit.PSI to TrKey.SETTINGS_UNITS_PRESS_KGF_PSI,
            ),
            selected = pressureKgf,
            onSelect = { pressureKgf = it },
            isDark = isDark,
        )

        UnitsGroupLabel(t(TrKey.SETTINGS_UNITS_VALUE_PRECISION), isDark)
        UnitsChipRow(
            options = listOf(
                1 to TrKey.SETTINGS_UNITS_DECIMAL_1,
                2 to TrKey.SETTINGS_UNITS_DECIMAL_2,
            ),
            selected = decimals,
            onSelect = { decimals = it },
            isDark = isDark,
        )

        Spacer(Modifier.height(16.dp))
        PrimaryButton(
            text = t(TrKey.SETTINGS_UNITS_APPLY),
            onClick = {
                DisplayUnitsPrefs.setTemperatureUnit(temperature)
                DisplayUnitsPrefs.setPressureHpaUnit(pressureHpa)
                DisplayUnitsPrefs.setPressureKgfUnit(pressureKgf)
                DisplayUnitsPrefs.setValueDecimals(decimals)
                ActionToastController.showSuccess(I18n.string(appLang, TrKey.SETTINGS_SAVED_OK))
            },
            enabled = changed,
        )
    }
}

@Composable
internal fun UnitsGroupLabel(text: String, isDark: Boolean) {
    Text(
        text = text,
        color = DS.textPrimary(isDark),
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(top = 8.dp, bottom = 6.dp),
    )
}

@Composable
private fun <T> UnitsChipRow(
    options: List<Pair<T, TrKey>>,
    selected: T,
    onSelect: (T) -> Unit,
    isDark: Boolean,
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        for ((value, labelKey) in options) {
            SettingsToggleChip(
                text = t(labelKey),
                selected = value == selected,
                onClick = { onSelect(value) },
                isDark = isDark,
            )
        }
    }
}
