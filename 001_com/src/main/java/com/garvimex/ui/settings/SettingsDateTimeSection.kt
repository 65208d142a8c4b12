package com.garvimex.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.common.DateFormatPresets
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.common.dateTimeString
import com.garvimex.common.localeRU
import com.garvimex.device.ui.DeviceTimeSyncCard
import com.garvimex.t
import com.garvimex.theme.ActionToastController
import com.garvimex.theme.AppCard
import com.garvimex.theme.InfoRow
import com.garvimex.theme.InnerContainer
import com.garvimex.theme.SectionTitle
import com.garvimex.ui.onboarding.pro.ProOnboardingTarget
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Date and time: the preset of [DateFormatPresets] the program shows dates in (see
 * DateTimeStrings), and the device clock when a logger is connected over USB.
 */
@Composable
fun SettingsDateTimeSection(
    isDark: Boolean,
    appLang: AppLanguage,
    scrollAnchorYs: SnapshotStateMap<ProOnboardingTarget, Float>,
    hasUsbDevice: Boolean,
) {
    var preset by remember { mutableStateOf(DisplayUnitsPrefs.dateFormatPreset()) }
    // The examples are taken once per entry, language and choice; they are not a live clock.
    val now = remember(appLang, preset) { Instant.now() }
    val example = "${I18n.string(appLang, TrKey.SETTINGS_DATE_EXAMPLE)}: ${dateTimeString(now)}"
    AppCard(
        isDark = isDark,
        modifier = Modifier
            .fillMaxWidth()
            .settingsTourAnchor(ProOnboardingTarget.SettingsDateFormat, scrollAnchorYs),
    ) {
        SectionTitle(t(TrKey.SETTINGS_DATE_SECTION), isDark)
        InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
            InfoRow(t(TrKey.SETTINGS_DATE_PATTERN_DT), preset.dateTimePattern, isDark)
            InfoRow(t(TrKey.SETTINGS_DATE_PATTERN_D), preset.datePattern, isDark)
            SettingsHint(example, isDark)
        }
        UnitsGroupLabel(t(TrKey.SETTINGS_DATE_PRESET), isDark)
        for (option in DateFormatPresets.all) {
            SettingsRadioRow(
                label = option.dateTimePattern,
                hint = DateTimeFormatter.ofPattern(option.dateTimePattern, localeRU)
                    .withZone(ZoneId.systemDefault()).format(now),
                selected = option.id == preset.id,
                onSelect = {
                    if (option.id != preset.id) {
                        preset = option
                        DisplayUnitsPrefs.setDateFormatPreset(option)
                        ActionToastController.showSuccess(I18n.string(appLang, TrKey.SETTINGS_DATE_SAVED))
                    }
                },
                isDark = isDark,
            )
        }
    }

    // The device clock needs a real USB connection (the screen passes false for the demo).
    if (hasUsbDevice) {
        DeviceTimeSyncCard(isDark = isDark)
    } else {
        SettingsEmptyState(t(TrKey.SETTINGS_CAT_DEVICE_EMPTY), isDark)
    }
}
