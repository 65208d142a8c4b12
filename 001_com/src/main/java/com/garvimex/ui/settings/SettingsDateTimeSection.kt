package com.garvimex.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.common.DateFormatPresets
import com.garvimex.common.dateTimeString
import com.garvimex.device.ui.DeviceTimeSyncCard
import com.garvimex.t
import com.garvimex.theme.AppCard
import com.garvimex.theme.InfoRow
import com.garvimex.theme.InnerContainer
import com.garvimex.theme.SectionTitle
import com.garvimex.ui.onboarding.pro.ProOnboardingTarget
import java.time.Instant

/**
 * Дата и время: формат, по которому программа показывает даты (первый пресет из
 * [DateFormatPresets], см. DateTimeStrings), и часы прибора, когда он подключён по USB.
 */
@Composable
fun SettingsDateTimeSection(
    isDark: Boolean,
    appLang: AppLanguage,
    scrollAnchorYs: SnapshotStateMap<ProOnboardingTarget, Float>,
    hasUsbDevice: Boolean,
) {
    val preset = DateFormatPresets.all.first()
    // The example is taken once per entry and language; it is not a live clock.
    val example = remember(appLang) {
        "${I18n.string(appLang, TrKey.SETTINGS_DATE_EXAMPLE)}: ${dateTimeString(Instant.now())}"
    }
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
    }

    // The device clock needs a real USB connection (the screen passes false for the demo).
    if (hasUsbDevice) {
        DeviceTimeSyncCard(isDark = isDark)
    } else {
        SettingsEmptyState(t(TrKey.SETTINGS_CAT_DEVICE_EMPTY), isDark)
    }
}
