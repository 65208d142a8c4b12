package com.garvimex.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.AppBuildInfo
import com.garvimex.I18n
import com.garvimex.LocalAppLanguage
import com.garvimex.StoragePaths
import com.garvimex.TrKey
import com.garvimex.chooseDirectory
import com.garvimex.logging.PlatformLogging
import com.garvimex.openDirectory
import com.garvimex.t
import com.garvimex.theme.ActionToastController
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS
import com.garvimex.theme.InfoRow
import com.garvimex.theme.InnerContainer
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton
import com.garvimex.theme.SectionTitle
import com.garvimex.ui.onboarding.pro.ProOnboardingTarget

/**
 * System: about the program, the data root folder (`storage.rootDir`) and diagnostics; the log
 * export opens [LogExportDialog] through [onShowLogExport].
 */
@Composable
fun SettingsSystemSection(
    isDark: Boolean,
    scrollAnchorYs: SnapshotStateMap<ProOnboardingTarget, Float>,
    onShowLogExport: () -> Unit,
) {
    val appLang = LocalAppLanguage.current

    AppCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        SectionTitle(t(TrKey.SETTINGS_ABOUT), isDark)
        InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
            InfoRow(t(TrKey.SETTINGS_ABOUT_VERSION), AppBuildInfo.versionBuild, isDark)
            InfoRow(t(TrKey.SETTINGS_ABOUT_BUILD_DATE), AppBuildInfo.buildDate, isDark)
            InfoRow(t(TrKey.SETTINGS_ABOUT_VENDOR), t(TrKey.SETTINGS_VENDOR_GARVIMEX), isDark)
        }
    }

    // The chosen folder is a draft until Apply stores it; the stored root is what the
    // folders under it (reports, logs, autosave…) are resolved from.
    var storedRoot by remember { mutableStateOf(StoragePaths.rootDirPath()) }
    var draftRoot by remember { mutableStateOf(storedRoot) }
    AppCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        SectionTitle(t(TrKey.SETTINGS_STORAGE_SECTION), isDark)
        SettingsHint(t(TrKey.SETTINGS_STORAGE_HINT), isDark)
        Text(
            text = t(TrKey.SETTINGS_STORAGE_FOLDER),
            color = DS.textPrimary(isDark),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(bottom = 6.dp),
        )
        Text(
            text = draftRoot,
            color = DS.textPrimary(isDark),
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier
                .fillMaxWidth()
                .background(DS.buttonSecondaryBaseBg(isDark), Radius.controlShape)
                .border(1.dp, DS.border(isDark), Radius.controlShape)
                .padding(horizontal = 12.dp, vertical = 10.dp),
        )
        Spacer(Modifier.height(12.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SecondaryButton(
                text = t(TrKey.SETTINGS_STORAGE_CHOOSE),
                onClick = {
                    // A cancelled dialog returns null and leaves the draft as it was.
                    chooseDirectory(draftRoot)?.let { draftRoot = it }
                },
                isDark = isDark,
            )
            PrimaryButton(
                text = t(TrKey.SETTINGS_STORAGE_APPLY),
                onClick = {
                    StoragePaths.setRootDirPath(draftRoot)
                    storedRoot = StoragePaths.rootDirPath()
                    draftRoot = storedRoot
                    ActionToastController.showSuccess(I18n.string(appLang, TrKey.SETTINGS_STORAGE_SAVED))
                },
                enabled = draftRoot.isNotBlank() && draftRoot.trim() != storedRoot,
            )
            SecondaryButton(
                text = t(TrKey.SETTINGS_STORAGE_DEFAULT),
                onClick = {
                    StoragePaths.resetToDefault()
                    storedRoot = StoragePaths.rootDirPath()
                    draftRoot = storedRoot
                    ActionToastController.show(I18n.string(appLang, TrKey.SETTINGS_STORAGE_RESET))
                },
                isDark = isDark,
            )
            SecondaryButton(
                text = t(TrKey.SETTINGS_STORAGE_OPEN),
                onClick = {
                    if (openDirectory(StoragePaths.rootDirPath())) {
                        ActionToastController.show(I18n.string(appLang, TrKey.SETTINGS_STORAGE_OPEN_OK))
                    } else {
                        ActionToastController.showError(I18n.string(appLang, TrKey.SETTINGS_STORAGE_OPEN_FAIL))
                    }
                },
                isDark = isDark,
            )
        }
    }

    AppCard(
        isDark = isDark,
        modifier = Modifier
            .fillMaxWidth()
            .settingsTourAnchor(ProOnboardingTarget.SettingsDiagnostics, scrollAnchorYs),
    ) {
        SectionTitle(t(TrKey.SETTINGS_DIAG_SECTION), isDark)
        val exportSupported = PlatformLogging.supportsEncryptedLogExport
        SettingsHint(
            if (exportSupported) t(TrKey.SETTINGS_DIAG_SAVE_HINT) else t(TrKey.SETTINGS_DIAG_EXPORT_UNAVAILABLE),
            isDark,
        )
        PrimaryButton(
            text = t(TrKey.SETTINGS_DIAG_EXPORT_BTN),
            onClick = onShowLogExport,
            enabled = exportSupported,
        )
    }
}
