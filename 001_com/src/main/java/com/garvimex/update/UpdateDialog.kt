/*
 * Shows the update-available dialog in one of two flows and formats download progress text for it.
 * In the staged flow the dialog only observes `UpdateFlowController.state` and hands the download
 * to the controller. In the direct flow the dialog keeps phase, progress, byte counts and error in
 * its own Compose state and runs `directUpdateDownload` in its own coroutine scope, passing setter
 * lambdas through which that coroutine writes back into this state. Both "Later" buttons record
 * the release as dismissed in `UpdatePrefs` before closing. The byte and percent helpers build
 * English or non-English text from the `isEn` flag.
 */
package com.garvimex.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.t
import com.garvimex.theme.AppDialogCard
import com.garvimex.theme.DS
import com.garvimex.theme.DialogButtonRow
import com.garvimex.theme.Dimens
import com.garvimex.theme.DsLinearProgress
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import kotlinx.coroutines.launch

@Composable
fun UpdateAvailableDialog(
    manifest: UpdateManifest,
    isDark: Boolean,
    onDismiss: () -> Unit,
) {
    // The choice is remembered, so it is made once when the dialog enters composition; if the
    // controller's availability changes while the dialog is open, the dialog keeps the flow it
    // started with.
    val useStaged = remember { UpdateFlowController.isAvailable() }
    if (useStaged) {
        StagedUpdateDialog(manifest = manifest, isDark = isDark, onDismiss = onDismiss)
    } else {
        DirectUpdateDialog(manifest = manifest, isDark = isDark, onDismiss = onDismiss)
    }
}

@Composable
private fun StagedUpdateDialog(
    manifest: UpdateManifest,
    isDark: Boolean,
    onDismiss: () -> Unit,
) {
    val isEn = LocalAppLanguage.current == AppLanguage.EN
    // Each new controller state recomposes this dialog, so progress shown through
    // `UpdateFlowPanel` follows the controller live.
    val flowState by UpdateFlowController.state.collectAsState()
    // The running flow is shown only when it belongs to the same release as this dialog.
    val flowForThis = flowState.takeIf { state ->
        state.manifestOrNull()?.let { it.sameRelease(manifest) } == true
    }

    Dialog(onDismissRequest = onDismiss) {
        AppDialogCard(isDark = isDark, modifier = Modifier.widthIn(min = 360.dp, max = 480.dp)) {
            Column(
                verticalArrangement = Arrangement.spacedBy(Dimens.sm),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = t(TrKey.UPDATE_DIALOG_TITLE, manifest.versionSemver),
                    style = MaterialTheme.typography.titleSmall,
                    color = DS.textPrimary(isDark),
                    fontWeight = FontWeight.SemiBold,
                )
                // Release notes are picked by language, and blank notes produce no text at all.
                val notes = manifest.releaseNotes(isEn)
                if (notes.isNotBlank()) {
                    Text(
                        text = notes,
                        style = MaterialTheme.typography.bodySmall,
                        color = DS.textSub(isDark),
                    )
                }
                // A flow for this release in any non-idle state, Failed included, replaces the
                // hint and buttons with the panel. A flow for a different release gives a null
                // `flowForThis` and falls through to the buttons. While installing, `onHide` is
                // null, so the panel receives no hide callback.
                if (flowForThis != null && flowForThis !is UpdateFlowState.Idle) {
                    UpdateFlowPanel(
                        state = flowForThis,
                        isDark = isDark,
                        onHide = onDismiss.takeUnless { flowForThis is UpdateFlowState.Installing },
                    )
                } else {
                    Text(
                        text = t(TrKey.UPDATE_STAGED_HINT),
                        style = MaterialTheme.typography.labelSmall,
                        color = DS.textMuted(isDark),
                    )
                    DialogButtonRow {
                        SecondaryButton(
                            text = t(TrKey.UPDATE_DIALOG_LATER),
                            onClick = remember(manifest, onDismiss) {
                                {
                                    // Stores this release's version as dismissed and then closes.
                                    UpdatePrefs.setDismissedVersionSemver(manifest.versionSemver)
                                    onDismiss()
                                }
                            },
                            isDark = isDark,
                            modifier = Modifier.weight(1f),
                        )
                        PrimaryButton(
                            text = t(TrKey.UPDATE_FLOW_DOWNLOAD),
                            onClick = remember(manifest, onDismiss) {
                                {
                                    // The download state lives in the controller, not in this
                                    // composable, so the dialog can close at once. Reopening it
                                    // for the same release shows the running flow through
                                    // `flowForThis`.
                                    UpdateFlowController.startDownload(manifest)
                                    onDismiss()
                                }
                            },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Every state except `Idle` carries the manifest it was started for. Because this `when` is an
 * expression with no `else`, a new state type must get its own branch here.
 */
fun UpdateFlowState.manifestOrNull(): UpdateManifest? =
    when (this) {
        UpdateFlowState.Idle -> null
        is UpdateFlowState.Downloading -> manifest
        is UpdateFlowState.Verifying -> manifest
        is UpdateFlowState.Ready -> manifest
        is UpdateFlowState.Installing -> manifest
        is UpdateFlowState.Failed -> manifest
    }

@Composable
private fun DirectUpdateDialog(
    manifest: UpdateManifest,
    isDark: Boolean,
    onDismiss: () -> Unit,
) {
    // This scope is cancelled when the dialog leaves composition, which also cancels a download
    // launched from it.
    val scope = rememberCoroutineScope()
    var phase by remember { mutableStateOf(UpdateDialogPhase.Idle) }
    var progress by remember { mutableStateOf(0f) }
    var downloadedBytes by remember { mutableStateOf(0L) }
    // Starts at the manifest's declared size. The download can replace it through `updateTotal`.
    var totalBytes by remember { mutableStateOf(manifest.sizeBytes) }
    var error by remember { mutableStateOf<String?>(null) }
    val isEn = LocalAppLanguage.current == AppLanguage.EN
    // Both install checks are re-read on every recomposition, not remembered.
    val canInstall = AppUpdate.canInstallInPlace()
    val unsafe = updateBlockedByDevice()
    // Strings are resolved here during composition and passed into the coroutine as plain values.
    // `busyMessage` is also compared with `error` below.
    val failedMsg = t(TrKey.UPDATE_INSTALL_FAILED)
    val busyMessage = t(TrKey.UPDATE_UNSAFE_BUSY)
    // The dialog counts as busy in both `Downloading` and `Installing`.
    val isBusy = phase != UpdateDialogPhase.Idle

    // Back presses and outside taps are ignored while busy. The lambda is keyed on `isBusy` so it
    // always sees the current value.
    val onBackDismiss = remember(isBusy, onDismiss) {
        { if (!isBusy) onDismiss() }
    }

    Dialog(onDismissRequest = onBackDismiss) {
        AppDialogCard(isDark = isDark, modifier = Modifier.widthIn(min = 360.dp, max = 480.dp)) {
            Column(
                verticalArrangement = Arrangement.spacedBy(Dimens.sm),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = t(TrKey.UPDATE_DIALOG_TITLE, manifest.versionSemver),
                    style = MaterialTheme.typography.titleSmall,
                    color = DS.textPrimary(isDark),
                    fontWeight = FontWeight.SemiBold,
                )
                val notes = manifest.releaseNotes(isEn)
                if (notes.isNotBlank()) {
                    Text(
                        text = notes,
                        style = MaterialTheme.typography.bodySmall,
                        color = DS.textSub(isDark),
                    )
                }
                when {
                    // Without in-place install, only the portable hint shows, and the main button
                    // reads "Download" instead of "Install".
                    !canInstall -> Text(
                        text = t(TrKey.UPDATE_PORTABLE_HINT),
                        style = MaterialTheme.typography.labelSmall,
                        color = DS.textMuted(isDark),
                    )
                    else -> {
                        Text(
                            text = t(TrKey.UPDATE_INPLACE_HINT),
                            style = MaterialTheme.typography.labelSmall,
                            color = DS.textMuted(isDark),
                        )
                        // The admin hint is added only in the in-place case, and only when
                        // `AppUpdate` reports that admin rights are needed.
                        if (AppUpdate.requiresAdminForInstall()) {
                            Text(
                                text = t(TrKey.UPDATE_INSTALL_ADMIN_HINT),
                                style = MaterialTheme.typography.labelSmall,
                                color = DS.textMuted(isDark),
                            )
                        }
                    }
                }
                // This skips the standing busy warning when `error` already holds the same text,
                // so the message never appears twice.
                if (unsafe && error != busyMessage) {
                    Text(
                        text = busyMessage,
                        style = MaterialTheme.typography.labelSmall,
                        color = DS.red600,
                    )
                }
                error?.let { err ->
                    Text(
                        text = err,
                        style = MaterialTheme.typography.labelSmall,
                        color = DS.red600,
                    )
                }
                // Downloading shows real fractional progress. Installing shows a full bar with a
                // wait message. Idle shows nothing.
                when (phase) {
                    UpdateDialogPhase.Downloading -> {
                        DsLinearProgress(
                            modifier = Modifier.fillMaxWidth(),
                            progress = { progress },
                            trackColor = DS.progressTrackColor(isDark),
                        )
                        Text(
                            text = downloadProgressText(downloadedBytes, totalBytes, progress, isEn),
                            style = MaterialTheme.typography.labelSmall,
                            color = DS.textMuted(isDark),
                        )
                    }
                    UpdateDialogPhase.Installing -> {
                        DsLinearProgress(
                            modifier = Modifier.fillMaxWidth(),
                            progress = { 1f },
                            trackColor = DS.progressTrackColor(isDark),
                        )
                        Text(
                            text = t(TrKey.UPDATE_INSTALLING_WAIT),
                            style = MaterialTheme.typography.labelSmall,
                            color = DS.textPrimary(isDark),
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    UpdateDialogPhase.Idle -> Unit
                }
                // "Later" is disabled while busy, so a running download cannot be dismissed from
                // here.
                DialogButtonRow {
                    SecondaryButton(
                        text = t(TrKey.UPDATE_DIALOG_LATER),
                        onClick = remember(manifest, onDismiss) {
                            {
                                UpdatePrefs.setDismissedVersionSemver(manifest.versionSemver)
                                onDismiss()
                            }
                        },
                        isDark = isDark,
                        enabled = !isBusy,
                        modifier = Modifier.weight(1f),
                    )
                    PrimaryButton(
                        text = when {
                            canInstall -> t(TrKey.UPDATE_DIALOG_INSTALL)
                            else -> t(TrKey.UPDATE_DIALOG_DOWNLOAD)
                        },
                        onClick = remember(unsafe, isBusy, scope, manifest, canInstall, onDismiss, busyMessage, failedMsg) {
                            {
                                // This repeats the button's `enabled` condition inside the click
                                // handler itself.
                                if (!unsafe && !isBusy) {
                                    // The phase is set before the launch, so the dialog turns busy
                                    // in the same frame. That disables both buttons and rejects a
                                    // second tap before the coroutine starts.
                                    phase = UpdateDialogPhase.Downloading
                                    error = null
                                    scope.launch {
                                        // Each setter assigns to a state delegate of this
                                        // composable, so the coroutine's updates recompose the
                                        // dialog. `onDismiss` is passed along too, so the download
                                        // code can close the dialog itself.
                                        directUpdateDownload(
                                            manifest = manifest,
                                            canInstall = canInstall,
                                            onDismiss = onDismiss,
                                            deviceBusyNotice = busyMessage,
                                            installFailNotice = failedMsg,
                                            updatePhase = { phase = it },
                                            updateProgress = { progress = it },
                                            updateDownloaded = { downloadedBytes = it },
                                            updateTotal = { totalBytes = it },
                                            updateError = { error = it },
                                        )
                                    }
                                }
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !isBusy && !unsafe,
                    )
                }
            }
        }
    }
}

/**
 * Example: 5,242,880 of 10,485,760 bytes at progress 0.5 gives "Downloaded 5.0 MB of 10.0 MB
 * (50%)". The percent truncates and is clamped to 0–100, so 0.999 shows 99%.
 */
private fun downloadProgressText(downloadedBytes: Long, totalBytes: Long, progress: Float, isEn: Boolean): String {
    val done = formatDownloadBytes(downloadedBytes, isEn)
    val pct = (progress * 100).toInt().coerceIn(0, 100)
    return when {
        // A total of zero or less is treated as unknown size, and only the amount downloaded is
        // shown.
        totalBytes > 0L -> {
            val total = formatDownloadBytes(totalBytes, isEn)
            if (isEn) "Downloaded $done of $total ($pct%)" else "Загружено $done из $total ($pct%)"
        }
        else -> if (isEn) "Downloaded $done" else "Загружено $done"
    }
}

/**
 * Sizes of one binary megabyte or more use MB with one decimal. Smaller sizes use whole KB,
 * truncated. Examples: 1,572,864 bytes gives "1.5 MB", and 500,000 bytes gives "488 KB". A
 * negative count falls into the KB branch and shows as 0.
 */
fun formatDownloadBytes(bytes: Long, isEn: Boolean): String {
    val mb = bytes / (1024.0 * 1024.0)
    val unit = if (isEn) "MB" else "МБ"
    return if (mb >= 1.0) {
        "${formatOneDecimal(mb, isEn)} $unit"
    } else {
        "${(bytes / 1024).coerceAtLeast(0)} ${if (isEn) "KB" else "КБ"}"
    }
}

/**
 * The value is rounded to tenths first, so a carry moves into the whole part. For example, 2.96
 * becomes 30 tenths, giving whole 3 and frac 0, which prints "3.0". Likewise 3.14 prints "3.1".
 */
private fun formatOneDecimal(value: Double, isEn: Boolean): String {
    val rounded = (Math.rint(value * 10.0) / 10.0)
    val whole = rounded.toLong()
    // Rounded, not truncated: the subtraction can leave e.g. 2.999… for a tenth of 3.
    val frac = Math.round((rounded - whole) * 10).toInt()
    // The English text uses a decimal point and the other language a comma, so 3.1 prints as "3,1"
    // there.
    val sep = if (isEn) "." else ","
    return "$whole$sep$frac"
}
