/*
 * Shows the auto-save settings bottom sheet: it loads each ConnectAutoSavePrefs value into local
 * Compose state, checks the chosen save folder, and gates the Save button on that check. The same
 * state holders go both to sheetBody, which draws the controls, and to onSaveClick, which the
 * footer button calls. Folder validity and the save gate are recomputed from the current state on
 * each recomposition.
 */
package com.garvimex.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.StoragePaths
import com.garvimex.TrKey
import com.garvimex.audit.defaultAuditOperator
import com.garvimex.common.AppLanguage
import com.garvimex.common.ConnectAutoSavePrefs
import com.garvimex.t
import com.garvimex.theme.DsBottomSheet
import com.garvimex.theme.PrimaryButton
import java.io.File

@Composable
private fun ConnectAutoSaveSettingsSheet(
    visible: Boolean,
    isDark: Boolean,
    appLang: AppLanguage,
    onDismiss: () -> Unit,
) {
    // Returning here means the remember calls below are not run, so their state is dropped while
    // hidden and reopening the sheet reads the prefs again.
    if (!visible) return
    // Each pref is read only once per time the sheet is shown, so pref changes made elsewhere
    // while it is open are not reflected.
    val autoEcl = remember { mutableStateOf(ConnectAutoSavePrefs.autoSaveEcl()) }
    val autoReports = remember { mutableStateOf(ConnectAutoSavePrefs.autoSaveReports()) }
    val autoAllUsb = remember { mutableStateOf(ConnectAutoSavePrefs.autoSaveAllUsbDevices()) }
    val formats = remember { mutableStateOf(ConnectAutoSavePrefs.formats()) }
    val xlsFormat = remember { mutableStateOf(ConnectAutoSavePrefs.xlsFormat()) }
    val saveDir = remember { mutableStateOf(ConnectAutoSavePrefs.saveDir()) }
    val docName = remember { mutableStateOf(ConnectAutoSavePrefs.docName()) }
    val objName = remember { mutableStateOf(ConnectAutoSavePrefs.objName()) }
    val orgName = remember { mutableStateOf(ConnectAutoSavePrefs.orgName()) }
    val executor = remember { mutableStateOf(ConnectAutoSavePrefs.executor()) }

    val osAccountName = remember { defaultAuditOperator() }
    // The folder section is relevant only when ECL or report auto-save is on.
    val showFolder = autoEclOn(autoEcl) || autoReportsOn(autoReports)
    // Computed once and passed to the body as the default location hint.
    val defaultRootHint = remember {
        StoragePaths.autosaveRootDir(null).absolutePath
    }
    val saveDirValue = saveDirPath(saveDir)
    // A non-empty folder is invalid when it cannot be created or is not writable.
    val dirInvalid = remember(saveDirValue) {
        val path = saveDirPath(saveDir).trim()
        // An empty path is accepted, so a blank folder never disables Save.
        if (path.isEmpty()) false
        else {
            // For example, a path naming an existing regular file fails the first test, and
            // because it exists the parent check below is false too, so it is invalid.
            val f = File(path)
            // Short-circuits: the nearest existing parent is checked only when the folder is not
            // already a writable directory. Thrown errors count as invalid. This runs again for
            // each new path value, but nothing is created on disk while the user is editing.
            !(f.exists() && f.isDirectory && f.canWrite()) && !runCatching {
                // Using absoluteFile makes a relative path walk up to real ancestors. The loop
                // stops at the nearest existing one, or at null if none exists.
                var parent: File? = f.absoluteFile
                while (parent != null && !parent.exists()) parent = parent.parentFile
                !f.exists() && parent != null && parent.isDirectory && parent.canWrite()
            }.getOrDefault(false)
        }
    }
    // Formats are required only for report auto-save, so ECL-only auto-save can be saved with an
    // empty format set.
    val canSaveSettings =
        !dirInvalid && (!autoReportsOn(autoReports) || exportFormats(formats).isNotEmpty())
    val scroll = rememberScrollState()
    // The state holders are not keys because they stay the same objects, and onSaveClick reads
    // their current values when clicked.
    val onClick = remember(canSaveSettings, appLang, onDismiss) {
        {
            onSaveClick(
                canSaveSettings,
                appLang,
                onDismiss,
                autoEcl,
                autoReports,
                autoAllUsb,
                formats,
                xlsFormat,
                saveDir,
                docName,
                objName,
                orgName,
                executor,
            )
        }
    }

    DsBottomSheet(
        visible = true,
        onDismiss = onDismiss,
        title = t(TrKey.CONNECT_AUTOSAVE_SECTION),
        subtitle = t(TrKey.CONNECT_AUTOSAVE_HINT),
        isDark = isDark,
        maxHeight = 0.78f,
        closeLabel = t(TrKey.CONNECT_AUTOSAVE_CLOSE),
        footer = {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // The enabled flag and the flag passed to onSaveClick are the same value.
                PrimaryButton(
                    text = t(TrKey.CONNECT_AUTOSAVE_SAVE),
                    onClick = onClick,
                    modifier = Modifier.height(44.dp),
                    enabled = canSaveSettings,
                )
            }
        },
    ) {
        sheetBody(
            scroll,
            isDark,
            osAccountName,
            showFolder,
            defaultRootHint,
            dirInvalid,
            autoEcl,
            autoReports,
            formats,
            autoAllUsb,
            xlsFormat,
            docName,
            objName,
            orgName,
            executor,
            saveDir,
        )
    }
}
