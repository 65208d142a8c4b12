/*
 * Edits a device configuration as a form and drives up to three confirmation dialogs that save it
 * as a template or write it to the device. Every form value lives in remembered Compose state, and
 * each dialog gets the current values plus setter lambdas. Through those setters a dialog can
 * close itself, switch the shared saving flag or set the status message. The clock skew dialog can
 * also open the interval change confirmation. Writes run in one coroutine scope tied to this
 * composable.
 */
package com.garvimex.device.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceGateway
import com.garvimex.theme.AppDialogCard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun DeviceConfigCard(
    appLang: AppLanguage,
    manager: DeviceGateway,
    cfg: DeviceConfig,
    hasStartDelay: Boolean,
    readOnlyFromEcl: Boolean,
    periodOptions: List<Int>,
    massWriteActive: Boolean,
    skewSec: Long,
) {
    // Computed once per composition and passed to every dialog card and its content.
    val isDark = isAppInDarkTheme()
    // Form fields start from fixed defaults rather than from cfg. The period is kept as text, for
    // example "5", and handed to the helpers unparsed.
    var name by remember { mutableStateOf("DeliVar") }
    var period by remember { mutableStateOf("5") }
    // Both flags travel with period to every writer, so the same period text can be read
    // differently depending on them.
    var periodCustom by remember { mutableStateOf(false) }
    var periodCustomMinutes by remember { mutableStateOf(false) }
    var recType by remember { mutableStateOf(DeviceConfig.RecordType.DELTAS) }
    var startType by remember { mutableStateOf(DeviceConfig.StartType.BTN) }
    var blinking by remember { mutableStateOf(true) }
    var scheduled by remember { mutableStateOf(false) }
    var alarmDate by remember { mutableStateOf("") }
    var alarmTime by remember { mutableStateOf("") }
    var stopDate by remember { mutableStateOf("") }
    var stopTime by remember { mutableStateOf("") }
    var startDelayMin by remember { mutableStateOf("0") }
    // Shared by the local write path and, through setter lambdas, by the interval change and clock
    // skew dialogs.
    var isSavingConfig by remember { mutableStateOf(false) }
    var saveStatus by remember { mutableStateOf("") }
    var showClockSkewDialog by remember { mutableStateOf(false) }
    var showIntervalChangeConfirm by remember { mutableStateOf(false) }
    var showSaveDialog by remember { mutableStateOf(false) }
    var templateNameInput by remember { mutableStateOf("") }
    // This scope is cancelled when the composable leaves composition, which also cancels any write
    // still running in it.
    val saveScope = rememberCoroutineScope()

    // A local function, so it can be passed as the reference ::setSaveStatus to helpers that
    // report progress or errors.
    fun setSaveStatus(msg: String) {
        saveStatus = msg
    }

    // Clears the sessions stored on the device, then writes the edited config;
    // the saving flag is reset however the coroutine ends.
    fun runClearSessionsThenWriteConfig() {
        // Set before launch, so the next recomposition already sees the save as running, even
        // before the coroutine starts.
        isSavingConfig = true
        saveScope.launch {
            try {
                // The clear runs on Dispatchers.Default, off the main thread. Only a true result
                // lets the config write go ahead.
                val cleared = withContext(Dispatchers.Default) { clearSessions(manager) }
                if (!cleared) {
                    // The instrument's last write error takes priority, and the translated generic
                    // message is used only when that error is null.
                    setSaveStatus(
                        manager.instrument.lastConfigWriteError
                            ?: I18n.string(appLang, TrKey.CONFIG_CLEAR_SESSIONS_FAILED)
                    )
                    // This leaves only the coroutine: no config is written, but the finally block
                    // still clears the saving flag.
                    return@launch
                }
                // Reached only after the clear succeeded. It runs in the launched coroutine's own
                // context, not inside withContext.
                commitConfigToDevice(
                    manager,
                    cfg,
                    appLang,
                    hasStartDelay,
                    name,
                    period,
                    periodCustom,
                    periodCustomMinutes,
                    recType,
                    startType,
                    blinking,
                    scheduled,
                    alarmDate,
                    alarmTime,
                    stopDate,
                    stopTime,
                    ::setSaveStatus,
                    startDelayMin,
                    readOnlyFromEcl,
                    periodOptions,
                )
            } finally {
                // Also runs on exceptions and on cancellation of saveScope, so the flag cannot
                // stay stuck at true.
                isSavingConfig = false
            }
        }
    }

    // The template name text and its setter are owned here, so typed input survives recompositions
    // while the dialog is open.
    if (showSaveDialog) {
        AppDialogCard(isDark = isDark) {
            saveDialogContent(
                isDark,
                templateNameInput,
                { templateNameInput = it },
                startType,
                alarmDate,
                alarmTime,
                stopDate,
                stopTime,
                name,
                period,
                cfg,
                periodCustom,
                periodCustomMinutes,
                recType,
                blinking,
                scheduled,
                startDelayMin,
                appLang,
                { showSaveDialog = it },
                ::setSaveStatus,
            )
        }
    }

    // Gets saveScope and the saving-flag setter, so this dialog can run its own write in the same
    // scope.
    if (showIntervalChangeConfirm) {
        AppDialogCard(isDark = isDark) {
            intervalChangeDialogContent(
                isDark,
                saveScope,
                manager,
                appLang,
                cfg,
                name,
                period,
                periodCustom,
                periodCustomMinutes,
                recType,
                startType,
                blinking,
                scheduled,
                alarmDate,
                alarmTime,
                stopDate,
                stopTime,
                hasStartDelay,
                startDelayMin,
                readOnlyFromEcl,
                { showIntervalChangeConfirm = it },
                { isSavingConfig = it },
                ::setSaveStatus,
                periodOptions,
            )
        }
    }

    // Receives skewSec, massWriteActive and the instrument's device time. The three dialog flags
    // are independent, so more than one dialog can be composed at once.
    if (showClockSkewDialog) {
        AppDialogCard(isDark = isDark) {
            clockSkewDialogContent(
                isDark,
                skewSec,
                massWriteActive,
                appLang,
                startType,
                manager.instrument.deviceTime,
                manager,
                name,
                alarmDate,
                alarmTime,
                stopDate,
                stopTime,
                hasStartDelay,
                startDelayMin,
                period,
                cfg,
                saveScope,
                periodCustom,
                periodCustomMinutes,
                recType,
                blinking,
                scheduled,
                readOnlyFromEcl,
                { showClockSkewDialog = it },
                ::setSaveStatus,
                { showIntervalChangeConfirm = it },
                { isSavingConfig = it },
                periodOptions,
            )
        }
    }
}
