/*
 * Renders one device as a card with a header (type title, quoted name and a status selector), a
 * two-column grid of details, and a verification check button whose result or error appears below
 * it. A status change goes one of two ways. If the online gateway says the switch needs a
 * recording confirmation, the target is parked in pendingStatusChange and a dialog is shown.
 * Otherwise applyStatusChange runs at once. Both routes raise the in-progress flag, apply the
 * change, refresh the instrument status, set or clear the error text and lower the flag, all on
 * the composable's coroutine scope.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvimex.DeviceStatusChangeConfirmDialog
import com.garvimex.I18n
import com.garvimex.LocalAppDependencies
import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.device.Device
import com.garvimex.device.DeviceGateway
import com.garvimex.device.DeviceStatus
import com.garvimex.device.localizedTitle
import com.garvimex.t
import com.garvimex.theme.AppCard
import com.garvimex.theme.AppDivider
import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton
import com.garvimex.verification.MeterVerificationSummary
import kotlinx.coroutines.launch

@Composable
fun DeviceInfoCard(
    device: Device,
    isDark: Boolean,
    isOnlineDevice: Boolean
) {
    val deps = LocalAppDependencies.current
    val manager = deps.manager
    val uiScope = rememberCoroutineScope()
    val appLang = LocalAppLanguage.current
    // Collecting this revision makes the card recompose when the manager bumps it, and it is also
    // a key for the cached status below.
    val presentationRev by manager.devicePresentationRevision.collectAsState()
    val statusMenuExpanded = remember { mutableStateOf(false) }
    val statusChangeError = remember { mutableStateOf<String?>(null) }
    val statusApplyInProgress = remember { mutableStateOf(false) }
    val pendingStatusChange = remember { mutableStateOf<DeviceStatus?>(null) }
    // Resolved during composition from the current language, so the launched coroutines can use
    // the text without reading composition locals.
    val msgErr = I18n.string(appLang, TrKey.DEVICE_STATUS_CHANGE_FAILED)
    // device.status is read again only when the device instance or the presentation revision
    // changes; otherwise the remembered value is reused.
    val status = remember(device, presentationRev) { device.status }
    // These three holders are keyed on the serial number, so showing a different device starts
    // with no busy flag, summary or error.
    val verificationBusy = remember(device.serialNumber) { mutableStateOf(false) }
    val verificationSummary = remember(device.serialNumber) { mutableStateOf<MeterVerificationSummary?>(null) }
    val verificationError = remember(device.serialNumber) { mutableStateOf<String?>(null) }

    AppCard(
        isDark = isDark,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text(
                    text = device.typeTitle,
                    color = DS.textPrimary(isDark),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = "\"${device.name}\"",
                    color = DS.textMuted(isDark),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Box {
                DeviceStatusSelector(
                    status = status,
                    isDark = isDark,
                    enabled = isOnlineDevice && !statusApplyInProgress.value,
                    expanded = statusMenuExpanded.value,
                    onExpandedChange = { statusMenuExpanded.value = it },
                    onSelect = { target: DeviceStatus ->
                        if (target != status) {
                            // When a confirmation is needed, storing the target is the whole
                            // action here: a non-null pendingStatusChange is what makes the dialog
                            // appear further down.
                            if (manager.online.deviceStatusChangeNeedsRecordingConfirm(status, target)) {
                                pendingStatusChange.value = target
                            } else {
                                uiScope.launch {
                                    applyStatusChange(
                                        manager, msgErr, statusApplyInProgress, statusChangeError, target
                                    )
                                }
                            }
                        }
                    }
                )
            }
        }
        // The error text stays on screen until a later apply succeeds and sets it back to null.
        val statusErr = statusChangeError.value
        if (statusErr != null) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = statusErr,
                color = DS.red600,
                style = MaterialTheme.typography.labelSmall
            )
        }
        val pendingTarget = pendingStatusChange.value
        // The dialog is shown only while a target is pending, and both of its callbacks clear it,
        // which closes the dialog.
        if (pendingTarget != null) {
            DeviceStatusChangeConfirmDialog(
                targetStatus = pendingTarget,
                isDark = isDark,
                onKeepRecording = { pendingStatusChange.value = null },
                onStopAndSave = {
                    pendingStatusChange.value = null
                    uiScope.launch {
                        statusApplyInProgress.value = true
                        val applied = manager.online.applyDeviceStatusChange(pendingTarget)
                        // The instrument status is refreshed whether or not the apply succeeded,
                        // so the shown state follows the device either way.
                        manager.instrument.refreshStatus()
                        statusChangeError.value = if (applied) null else msgErr
                        statusApplyInProgress.value = false
                    }
                }
            )
        }
        AppDivider(isDark = isDark, modifier = Modifier.padding(vertical = 14.dp))
        val mfgInstant = device.config.dateManufactured
        // An epoch second of zero or less counts as unset. For example, Instant.EPOCH becomes null
        // here and is shown as "—" instead of a 1970 date.
        val mfgForUi = mfgInstant.takeIf { it.epochSecond > 0L }
        val mfgDateStr = mfgForUi?.let { deviceFmtDate(it) } ?: "—"
        val infoItems = listOf(
            t(TrKey.DEVICE_TYPE_LABEL) to device.typeTitle,
            t(TrKey.DEVICE_SERIAL_LABEL) to device.serialNumber.toString(),
            t(TrKey.DEVICE_FIRMWARE_LABEL) to device.firmwareVersion,
            t(TrKey.DEVICE_STATUS_LABEL) to status.localizedTitle(),
            t(TrKey.DEVICE_MANUFACTURE_DATE_LABEL) to mfgDateStr,
        )
        Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
            // Five items split into rows of two: [type, serial], [firmware, status], [manufacture
            // date]. The last row has a single item.
            infoItems.chunked(2).forEach { pair ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    pair.forEach { (label, value) ->
                        Column(Modifier.weight(1f)) {
                            Text(
                                text = label,
                                color = DS.textMuted(isDark),
                                style = MaterialTheme.typography.labelSmall
                            )
                            Text(
                                text = value,
                                color = DS.textPrimary(isDark),
                                fontWeight = FontWeight.Medium,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                    // Filling the empty half of a one-item row with an equal-weight spacer keeps
                    // that last column at half width, aligned with the rows above.
                    if (pair.size == 1) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Text(
            text = t(TrKey.DEVICE_VERIFICATION_ARSHIN),
            color = DS.textMuted(isDark),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall
        )
        Spacer(Modifier.height(6.dp))
        PrimaryButton(
            text = t(TrKey.DEVICE_CHECK_VERIFICATION),
            loading = verificationBusy.value,
            onClick = {
                verificationSummary.value = null
                verificationError.value = null
                uiScope.launch {
                    // Receives the mutable holders themselves, so the busy flag, summary and error
                    // it writes are shown by the button and the two blocks below.
                    meterVerificationSuspend(
                        device = device,
                        appLang = appLang,
                        verificationBusy = verificationBusy,
                        verificationSummary = verificationSummary,
                        verificationError = verificationError,
                    )
                }
            },
        )
        // The error and the summary are rendered independently; each shows only while its holder
        // is non-null.
        verificationError.value?.let { err ->
            Spacer(Modifier.height(8.dp))
            Text(
                text = err,
                color = DS.red600,
                style = MaterialTheme.typography.bodySmall,
                lineHeight = 18.sp
            )
        }
        verificationSummary.value?.let { s ->
            Spacer(Modifier.height(8.dp))
            DeviceVerificationResultCard(
                summary = s,
                appLang = appLang,
                isDark = isDark,
            )
        }
    }
}

/**
 * Applies a status change through the online gateway and reflects the result in the two UI state
 * holders the caller owns. Callers launch it on a UI coroutine scope.
 */
internal suspend fun applyStatusChange(
    manager: DeviceGateway,
    msgErr: String,
    statusApplyInProgress: MutableState<Boolean>,
    statusChangeError: MutableState<String?>,
    target: DeviceStatus,
) {
    statusApplyInProgress.value = true
    // The returned boolean is the only success signal; a false result is turned into msgErr rather
    // than being raised.
    val ok = manager.online.applyDeviceStatusChange(target)
    manager.instrument.refreshStatus()
    statusChangeError.value = if (ok) null else msgErr
    statusApplyInProgress.value = false
}
