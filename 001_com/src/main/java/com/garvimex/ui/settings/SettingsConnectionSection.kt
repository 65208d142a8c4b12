package com.garvimex.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.common.AutoDownloadOnConnect
import com.garvimex.common.LegacyRecordingOnConnectAction
import com.garvimex.common.LegacyRecordingOnConnectPrefs
import com.garvimex.common.OnlinePrefs
import com.garvimex.common.ReportFileNamePrefs
import com.garvimex.common.ReportFileNameProfile
import com.garvimex.common.SimpleWorkflowPrefs
import com.garvimex.common.UiModePrefs
import com.garvimex.t
import com.garvimex.theme.AppCard
import com.garvimex.theme.AppDivider
import com.garvimex.theme.DS
import com.garvimex.theme.DsSwitch
import com.garvimex.theme.SectionTitle
import com.garvimex.theme.SubSectionTitle

/**
 * Connection: action for a device that is recording, auto-save on connect,
 * data loading in simple mode, online monitoring and file name templates.
 */
@Composable
fun SettingsConnectionSection(
    isDark: Boolean,
    appLang: AppLanguage,
) {
    // Re-read after every setAction, which bumps the revision.
    val legacyRev by LegacyRecordingOnConnectPrefs.changeRevision.collectAsState()
    val legacyAction = remember(legacyRev) { LegacyRecordingOnConnectPrefs.action() }
    AppCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        SectionTitle(t(TrKey.SETTINGS_CONNECTION_USB_SECTION), isDark)
        SubSectionTitle(t(TrKey.LEGACY_RECORDING_ON_CONNECT_SECTION), isDark)
        SettingsHint(t(TrKey.LEGACY_RECORDING_ON_CONNECT_HINT), isDark)
        for ((action, labelKey, hintKey) in listOf(
            Triple(
                LegacyRecordingOnConnectAction.Ask,
                TrKey.LEGACY_RECORDING_ON_CONNECT_ASK,
                TrKey.LEGACY_RECORDING_ON_CONNECT_ASK_HINT,
            ),
            Triple(
                LegacyRecordingOnConnectAction.ContinueRecording,
                TrKey.LEGACY_RECORDING_ON_CONNECT_CONTINUE,
                TrKey.LEGACY_RECORDING_ON_CONNECT_CONTINUE_HINT,
            ),
            Triple(
                LegacyRecordingOnConnectAction.SaveAndOff,
                TrKey.LEGACY_RECORDING_ON_CONNECT_SAVE_OFF,
                TrKey.LEGACY_RECORDING_ON_CONNECT_SAVE_OFF_HINT,
            ),
        )) {
            SettingsRadioRow(
                label = t(labelKey),
                hint = t(hintKey),
                selected = legacyAction == action,
                onSelect = { LegacyRecordingOnConnectPrefs.setAction(action) },
                isDark = isDark,
            )
        }

        // Simple mode is hidden by UiModePrefs' own flag, and so is its download choice.
        if (UiModePrefs.isSimpleModeUserVisible()) {
            var autoDownload by remember { mutableStateOf(SimpleWorkflowPrefs.autoDownload()) }
            Spacer(Modifier.height(12.dp))
            AppDivider(isDark)
            Spacer(Modifier.height(12.dp))
            SubSectionTitle(t(TrKey.SETTINGS_SIMPLE_AUTO_DOWNLOAD), isDark)
            SettingsHint(t(TrKey.SETTINGS_SIMPLE_AUTO_DOWNLOAD_HINT), isDark)
            for ((mode, labelKey) in listOf(
                AutoDownloadOnConnect.Ask to TrKey.SETTINGS_SIMPLE_AUTO_DOWNLOAD_ASK,
                AutoDownloadOnConnect.Always to TrKey.SETTINGS_SIMPLE_AUTO_DOWNLOAD_ALWAYS,
                AutoDownloadOnConnect.Never to TrKey.SETTINGS_SIMPLE_AUTO_DOWNLOAD_NEVER,
            )) {
                SettingsRadioRow(
                    label = t(labelKey),
                    hint = "",
                    selected = autoDownload == mode,
                    onSelect = {
                        autoDownload = mode
                        SimpleWorkflowPrefs.setAutoDownload(mode)
                    },
                    isDark = isDark,
                )
            }
        }
    }

    ConnectAutoSaveSettingsSection(isDark = isDark, appLang = appLang)

    val onlineRev by OnlinePrefs.changeRevision.collectAsState()
    val hydrate = remember(onlineRev) { OnlinePrefs.hydrateSessionOnStart() }
    AppCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        SectionTitle(t(TrKey.ONLINE_SETTINGS_SECTION), isDark)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = t(TrKey.ONLINE_SETTINGS_HYDRATE_SESSION),
                    color = DS.textPrimary(isDark),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    text = t(TrKey.ONLINE_SETTINGS_HYDRATE_SESSION_HINT),
                    color = DS.textMuted(isDark),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            DsSwitch(
                checked = hydrate,
                onCheckedChange = { OnlinePrefs.setHydrateSessionOnStart(it) },
                isDark = isDark,
            )
        }
    }

    // Each profile keeps its own parts; every change is stored at once and bumps the revision.
    val namesRev by ReportFileNamePrefs.changeRevision.collectAsState()
    AppCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        SectionTitle(t(TrKey.REPORT_FILENAME_SECTION), isDark)
        for ((index, profile) in listOf(
            ReportFileNameProfile.Manual,
            ReportFileNameProfile.AutoSave,
            ReportFileNameProfile.Ecl,
        ).withIndex()) {
            if (index > 0) {
                Spacer(Modifier.height(12.dp))
                AppDivider(isDark)
                Spacer(Modifier.height(12.dp))
            }
            val parts = remember(namesRev, profile) { ReportFileNamePrefs.parts(profile) }
            val (titleKey, hintKey) = when (profile) {
                ReportFileNameProfile.Manual -> TrKey.REPORT_FILENAME_MANUAL_TITLE to TrKey.REPORT_FILENAME_MANUAL_HINT
                ReportFileNameProfile.AutoSave -> TrKey.REPORT_FILENAME_AUTOSAVE_TITLE to TrKey.REPORT_FILENAME_AUTOSAVE_HINT
                ReportFileNameProfile.Ecl -> TrKey.REPORT_FILENAME_ECL_TITLE to TrKey.REPORT_FILENAME_ECL_HINT
            }
            SubSectionTitle(t(titleKey), isDark)
            SettingsHint(t(hintKey), isDark)
            ReportFileNameEditor(
                parts = parts,
                onPartsChange = { ReportFileNamePrefs.setParts(profile, it) },
                isDark = isDark,
                previewExtension = if (profile == ReportFileNameProfile.Ecl) "ecl" else "pdf",
                previewHint = if (profile == ReportFileNameProfile.Ecl) t(TrKey.REPORT_FILENAME_PREVIEW_HINT_ECL) else null,
            )
        }
    }
}
