package com.garvimex.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.t
import com.garvimex.theme.AppCard
import com.garvimex.theme.InnerContainer
import com.garvimex.theme.SectionTitle

/**
 * When embedded, the body is drawn without the card and section title, using the short hint.
 */
@Composable
fun ConnectAutoSaveSettingsSection(
    isDark: Boolean,
    appLang: AppLanguage,
    embedded: Boolean = false
) {
    var showSheet by remember { mutableStateOf(false) }
    // Bumped when the sheet closes so the summary is read again.
    var summaryTick by remember { mutableStateOf(0) }
    // Cached across recompositions and recomputed only on a tick bump or language change, so edits
    // made in the sheet appear after dismissal.
    val summary = remember(summaryTick, appLang) { connectAutoSaveStatusSummary(appLang) }
    val statusOff = I18n.string(appLang, TrKey.CONNECT_AUTOSAVE_STATUS_OFF)

    if (embedded) {
        ConnectAutoSaveSettingsBody(
            isDark = isDark,
            summary = summary,
            statusOff = statusOff,
            shortHint = true,
            onConfigure = remember { { showSheet = true } }
        )
    } else {
        AppCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
            SectionTitle(
                title = t(TrKey.CONNECT_AUTOSAVE_SECTION),
                isDark = isDark
            )
            InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
                ConnectAutoSaveSettingsBody(
                    isDark = isDark,
                    summary = summary,
                    statusOff = statusOff,
                    shortHint = false,
                    onConfigure = remember { { showSheet = true } }
                )
            }
        }
    }

    val onDismiss = remember {
        {
            showSheet = false
            summaryTick += 1
        }
    }

    // Composed in both layouts; showSheet drives visibility instead of adding or removing this
    // call.
    ConnectAutoSaveSettingsSheet(
        visible = showSheet,
        isDark = isDark,
        appLang = appLang,
        onDismiss = onDismiss
    )
}
