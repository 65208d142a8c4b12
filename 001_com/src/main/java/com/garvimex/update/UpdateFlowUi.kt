/*
 * Compose UI for the app-update flow. updateBlockedByDevice turns several device-manager flows
 * into one flag that says whether installing is unsafe right now. UpdateFlowPanel draws a single
 * UpdateFlowState, and its buttons call UpdateFlowController. UpdateFlowBanner wraps that panel in
 * an animated floating card and keeps the last non-idle state so the card can animate away.
 * PostUpdateResultHost reads the post-update result from UpdateUiCoordinator and shows either a
 * toast or a dialog, and each of those paths ends by clearing the result; the private helpers
 * share header, warning, hint and button-row styling, and downloadStatusText builds the progress
 * line.
 */
package com.garvimex.update

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.garvimex.AppBuildInfo
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceStatus
import com.garvimex.device.masswrite.MassConfigWriteController
import com.garvimex.hid.DeviceService
import com.garvimex.LocalAppLanguage
import com.garvimex.t
import com.garvimex.theme.ActionToastController
import com.garvimex.theme.AppDialogCard
import com.garvimex.theme.DS
import com.garvimex.theme.DialogButtonRow
import com.garvimex.theme.DsLinearProgress
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_alert_triangle
import norvonix.common.generated.resources.ic_check
import norvonix.common.generated.resources.ic_close
import norvonix.common.generated.resources.ic_download
import norvonix.common.generated.resources.ic_refresh
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/**
 * True while an update must not be installed now: online monitoring, loading, sessions loading,
 * config write, mass-config write in progress, or the connected device is recording.
 * Recording is re-evaluated on device presentation revision changes.
 */
@Composable
fun updateBlockedByDevice(): Boolean {
    // Each collectAsState below subscribes to its flow, so a change to any flag recomposes the
    // caller and recomputes the result.
    val manager = DeviceService.manager
    val monitoring by manager.online.onlineMonitoringEnabled.collectAsState()
    val loading by manager.isLoadingState.collectAsState()
    val loadingSessions by manager.instrument.sessionsLoadRunning.collectAsState()
    val writing by manager.instrument.configWriteInProgress.collectAsState()
    val mass by MassConfigWriteController.uiState.collectAsState()
    val device by manager.ecl.connectedDevice.collectAsState()
    val revision by manager.devicePresentationRevision.collectAsState()
    // Keyed on both the device and the presentation revision, so the status is read again when the
    // revision bumps, even if the same device reference is still being emitted.
    val recording = remember(device, revision) { device?.status == DeviceStatus.ON }
    // Any single true flag blocks installing; for example, mass.isActive alone being true makes
    // the result true even when the device is idle.
    return monitoring || loading || loadingSessions || writing || mass.isActive || recording
}

/** Download / verify / ready / install / failure body. */
@Composable
fun UpdateFlowPanel(state: UpdateFlowState, isDark: Boolean, onHide: (() -> Unit)? = null) {
    // Used only for the Downloading subtitle; any language other than EN falls back to the
    // non-English words in downloadStatusText.
    val isEnglish = LocalAppLanguage.current == AppLanguage.EN
    val installOnExit by UpdateFlowController.installOnExit.collectAsState()
    // Computed for every state because it is a composable call, but only the Ready branch reads
    // it.
    val busy = updateBlockedByDevice()

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        when (state) {
            // Idle draws nothing inside the column; the banner normally hides before this state
            // would be shown.
            UpdateFlowState.Idle -> Unit
            is UpdateFlowState.Downloading -> {
                FlowHeader(
                    icon = Res.drawable.ic_download,
                    accent = DS.blue600,
                    title = t(TrKey.UPDATE_FLOW_DOWNLOADING_TITLE, state.manifest.versionSemver),
                    subtitle = downloadStatusText(state, isEnglish),
                    isDark = isDark,
                )
                // When totalBytes is 0 or less, the size is unknown and null is passed instead of
                // a fraction. Otherwise the lambda is remembered per state, so a new Downloading
                // value with fresh byte counts yields a new lambda that reads its fraction.
                DsLinearProgress(
                    progress = if (state.totalBytes > 0) remember(state) { { state.fraction } } else null,
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
                    trackColor = DS.progressTrackColor(isDark),
                )
                FlowHint(t(TrKey.UPDATE_FLOW_RESUME_HINT), isDark)
                // Both buttons take weight 1f, so they split the row evenly; when there is no hide
                // button, the stop button fills the whole row.
                FlowButtons {
                    SecondaryButton(
                        text = t(TrKey.UPDATE_FLOW_STOP_DOWNLOAD),
                        onClick = { UpdateFlowController.cancelDownload() },
                        isDark = isDark,
                        modifier = Modifier.weight(1f),
                    )
                    // Callers pass null when hiding is not offered, which removes this button.
                    if (onHide != null) {
                        SecondaryButton(
                            text = t(TrKey.UPDATE_FLOW_HIDE),
                            onClick = onHide,
                            isDark = isDark,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }

            is UpdateFlowState.Verifying -> {
                FlowHeader(
                    icon = Res.drawable.ic_refresh,
                    accent = DS.blue600,
                    title = t(TrKey.UPDATE_FLOW_DOWNLOADING_TITLE, state.manifest.versionSemver),
                    subtitle = t(TrKey.UPDATE_FLOW_VERIFYING),
                    isDark = isDark,
                )
                DsLinearProgress(
                    progress = null,
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
                    trackColor = DS.progressTrackColor(isDark),
                )
            }

            is UpdateFlowState.Ready -> {
                // installOnExit switches both the subtitle here and the warning text below between
                // the install-now wording and the install-on-exit wording.
                FlowHeader(
                    icon = Res.drawable.ic_check,
                    accent = DS.green600,
                    title = t(TrKey.UPDATE_FLOW_READY_TITLE, state.manifest.versionSemver),
                    subtitle = t(
                        if (installOnExit) TrKey.UPDATE_FLOW_INSTALL_ON_EXIT_SET else TrKey.UPDATE_FLOW_READY_HINT,
                    ),
                    isDark = isDark,
                )
                // Warns that installing will restart the app, or end it when the install is
                // deferred to exit.
                RestartWarning(
                    t(
                        if (installOnExit) TrKey.UPDATE_FLOW_EXIT_WARNING else TrKey.UPDATE_FLOW_RESTART_WARNING,
                    ),
                    isDark,
                )
                // When the device is busy, the red notice explains why Install now is disabled;
                // the install-on-exit buttons are not gated by busy.
                if (busy) {
                    Text(
                        t(TrKey.UPDATE_UNSAFE_BUSY),
                        color = DS.red600,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // Disabled while updateBlockedByDevice is true, so the install can't start during
                // monitoring, loading, config writes or recording.
                PrimaryButton(
                    text = t(TrKey.UPDATE_FLOW_INSTALL_NOW),
                    onClick = { UpdateFlowController.installNow() },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                )
                FlowButtons {
                    // Toggles between two actions: cancelling calls setInstallOnExit(false)
                    // directly, while scheduling goes through scheduleInstallOnExit.
                    if (installOnExit) {
                        SecondaryButton(
                            text = t(TrKey.UPDATE_FLOW_INSTALL_ON_EXIT_CANCEL),
                            onClick = { UpdateFlowController.setInstallOnExit(false) },
                            isDark = isDark,
                            modifier = Modifier.weight(1f),
                        )
                    } else {
                        SecondaryButton(
                            text = t(TrKey.UPDATE_FLOW_INSTALL_ON_EXIT),
                            onClick = { UpdateFlowController.scheduleInstallOnExit() },
                            isDark = isDark,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // Labelled Later here, but it calls the same hide callback as in the
                    // Downloading state.
                    if (onHide != null) {
                        SecondaryButton(
                            text = t(TrKey.UPDATE_DIALOG_LATER),
                            onClick = onHide,
                            isDark = isDark,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }

            is UpdateFlowState.Installing -> {
                FlowHeader(
                    icon = Res.drawable.ic_refresh,
                    accent = DS.blue600,
                    title = t(TrKey.UPDATE_FLOW_INSTALLING_TITLE, state.manifest.versionSemver),
                    subtitle = null,
                    isDark = isDark,
                )
                RestartWarning(
                    t(TrKey.UPDATE_FLOW_INSTALLING, state.manifest.versionSemver),
                    isDark,
                )
                DsLinearProgress(
                    progress = null,
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
                    trackColor = DS.progressTrackColor(isDark),
                )
            }

            is UpdateFlowState.Failed -> {
                // The when has no else branch, so adding a new UpdateFailureStage stops
                // compilation here until the stage gets its own message key.
                val messageKey = when (state.stage) {
                    UpdateFailureStage.Download -> TrKey.UPDATE_FLOW_FAILED_DOWNLOAD
                    UpdateFailureStage.Verify -> TrKey.UPDATE_FLOW_FAILED_VERIFY
                    UpdateFailureStage.Launch -> TrKey.UPDATE_FLOW_FAILED_LAUNCH
                }
                // The failure message from the state is passed as an argument into the
                // stage-specific translated text.
                FlowHeader(
                    icon = Res.drawable.ic_close,
                    accent = DS.red600,
                    title = t(TrKey.UPDATE_POST_FAILED_TITLE),
                    subtitle = t(messageKey, state.message),
                    isDark = isDark,
                )
                FlowButtons {
                    // Retry starts the download again with the same manifest that the failed state
                    // carries.
                    PrimaryButton(
                        text = t(TrKey.UPDATE_FLOW_RETRY),
                        onClick = { UpdateFlowController.startDownload(state.manifest) },
                        modifier = Modifier.weight(1f),
                    )
                    // The label depends on installOnExit, but the action is always dismissFailure.
                    SecondaryButton(
                        text = t(
                            if (installOnExit) TrKey.UPDATE_FLOW_INSTALL_ON_EXIT_CANCEL else TrKey.UPDATE_FLOW_CLOSE,
                        ),
                        onClick = { UpdateFlowController.dismissFailure() },
                        isDark = isDark,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/**
 * Shared by the blurred shadow and the card clip, so the shadow follows the card's rounded
 * corners.
 */
private val BannerShape = RoundedCornerShape(16.dp)
/**
 * Converted to pixels at composition time, because BlurEffect takes its radius in pixels.
 */
private val BannerShadowBlur = 20.6.dp
/**
 * The outer padding is larger than the blur radius, which gives the blurred shadow room around the
 * card.
 */
private val BannerShadowPad = 28.dp

/**
 * Floating card that shows an update in flight (download, verify, ready, install, failure) non-modally.
 * Hidden while a manual-check dialog is pending or the user hid it.
 */
@Composable
fun UpdateFlowBanner(isDark: Boolean, modifier: Modifier = Modifier) {
    val state by UpdateFlowController.state.collectAsState()
    val hidden by UpdateFlowController.bannerHidden.collectAsState()
    val pending by UpdateUiCoordinator.pendingManifest.collectAsState()
    // The banner shows only for a non-idle state that the user has not hidden, and only when no
    // manual-check manifest is pending. For example, Ready with hidden = false and pending = null
    // is visible.
    val visible = state !is UpdateFlowState.Idle && !hidden && pending == null
    // Keep the last non-idle frame alive while the exit animation runs.
    var last by remember { mutableStateOf<UpdateFlowState>(UpdateFlowState.Idle) }
    // The assignment happens during composition; last never goes back to Idle once a real state
    // has been seen, so the exit animation still has content to draw.
    if (state !is UpdateFlowState.Idle) last = state
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = slideInVertically(animationSpec = tween(260)) { it / 2 } + fadeIn(tween(260)),
        exit = slideOutVertically(animationSpec = tween(200)) { it / 2 } + fadeOut(tween(200)),
    ) {
        // Read inside AnimatedVisibility so that it uses the current density.
        val blurPx = with(LocalDensity.current) { BannerShadowBlur.toPx() }
        Box(
            modifier = Modifier
                .padding(BannerShadowPad)
                .widthIn(min = 360.dp, max = 420.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // matchParentSize gives this layer the card's size, and the Decal tile mode treats
            // pixels outside the layer as transparent, so the blurred edge fades out instead of
            // repeating.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .graphicsLayer {
                        renderEffect = BlurEffect(blurPx, blurPx, TileMode.Decal)
                    }
                    .background(Color.Black.copy(alpha = 0.15f), BannerShape),
            )
            // The card content is clipped and filled with the theme surface, drawn above the
            // shadow layer.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(BannerShape)
                    .background(DS.surface(isDark))
                    .padding(horizontal = 18.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The panel receives last rather than state, so during the exit animation it keeps
                // drawing the final non-idle frame instead of an empty Idle body.
                UpdateFlowPanel(
                    state = last,
                    isDark = isDark,
                    // Hiding is offered only while downloading or ready to install.
                    onHide = if (last is UpdateFlowState.Downloading || last is UpdateFlowState.Ready) {
                        { UpdateFlowController.hideBanner() }
                    } else {
                        // Null removes the hide or Later button from the panel for the Verifying,
                        // Installing and Failed states.
                        null
                    },
                )
            }
        }
    }
}

/** Shows the first-launch-after-update toast or dialog. */
@Composable
fun PostUpdateResultHost(isDark: Boolean) {
    val result by UpdateUiCoordinator.postUpdateResult.collectAsState()
    // With no pending result, nothing is drawn.
    val shown = result ?: return
    val isEnglish = LocalAppLanguage.current == AppLanguage.EN

    // Success never opens a dialog; the early return keeps the dialog code below for failures and
    // unchanged versions only.
    if (shown is PostUpdateResult.Installed) {
        val message = t(TrKey.UPDATE_POST_SUCCESS, AppBuildInfo.versionBuild)
        // Show the success toast once, then clear the result.
        LaunchedEffect(shown) {
            ActionToastController.showSuccess(message)
            UpdateUiCoordinator.clearPostUpdateResult()
        }
        return
    }

    // The when must cover every PostUpdateResult subtype, so Installed still needs an arm here
    // even though the early return above always handles it first.
    val body = when (shown) {
        is PostUpdateResult.Failed -> t(
            TrKey.UPDATE_POST_FAILED_BODY,
            shown.targetVersion,
            innoSetupExitCodeDescription(shown.exitCode, isEnglish),
            shown.currentVersion,
        )
        is PostUpdateResult.VersionUnchanged -> t(
            TrKey.UPDATE_POST_UNCHANGED_BODY,
            shown.currentVersion,
            shown.targetVersion,
        )
        is PostUpdateResult.Installed -> ""
    }

    // Dismissing by tapping outside or pressing back clears the result just as Close does, so the
    // dialog is not shown again.
    Dialog(onDismissRequest = { UpdateUiCoordinator.clearPostUpdateResult() }) {
        AppDialogCard(
            isDark = isDark,
            modifier = Modifier.widthIn(min = 360.dp, max = 480.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                // The same red failure header is used for both a failed install and an unchanged
                // version.
                FlowHeader(
                    icon = Res.drawable.ic_alert_triangle,
                    accent = DS.red600,
                    title = t(TrKey.UPDATE_POST_FAILED_TITLE),
                    subtitle = null,
                    isDark = isDark,
                )
                Text(
                    body,
                    color = DS.textSub(isDark),
                    style = MaterialTheme.typography.bodySmall,
                )
                FlowHint(t(TrKey.UPDATE_POST_RETRY_HINT), isDark)
                FlowButtons {
                    // The log button appears only when the result carries a non-blank log path;
                    // when it is missing, Close fills the row.
                    if (shown.logPath.isNotBlank()) {
                        SecondaryButton(
                            text = t(TrKey.UPDATE_POST_OPEN_LOG),
                            onClick = { AppUpdate.openInstallLog(shown.logPath) },
                            isDark = isDark,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    PrimaryButton(
                        text = t(TrKey.UPDATE_FLOW_CLOSE),
                        onClick = { UpdateUiCoordinator.clearPostUpdateResult() },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

@Composable
private fun FlowHeader(
    icon: DrawableResource,
    accent: Color,
    title: String,
    subtitle: String?,
    isDark: Boolean,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 36dp circle tinted with the accent, using a stronger alpha on dark backgrounds so it
        // stays visible (0.22 against 0.12).
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(accent.copy(alpha = if (isDark) 0.22f else 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(18.dp), tint = accent)
        }
        // weight(1f) gives the text all the width left after the icon, so long titles wrap instead
        // of pushing the row wider.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                title,
                color = DS.textPrimary(isDark),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // A null subtitle leaves out the second line entirely, as the Installing state does.
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = DS.textSub(isDark),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/** Amber callout with a warning icon. */
@Composable
private fun RestartWarning(text: String, isDark: Boolean) {
    // Fill and border use the same amber at different alphas; the fill is stronger in the dark
    // theme.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(DS.warningAmber.copy(alpha = if (isDark) 0.18f else 0.10f))
            .border(1.dp, DS.warningAmber.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            painterResource(Res.drawable.ic_alert_triangle),
            contentDescription = null,
            modifier = Modifier.size(16.dp).padding(top = 1.dp),
            tint = DS.warningAmber,
        )
        Text(
            text,
            color = DS.textPrimary(isDark),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun FlowButtons(content: @Composable RowScope.() -> Unit) {
    // Keeps the same 10dp spacing between buttons in every flow and post-update row.
    DialogButtonRow(horizontalArrangement = Arrangement.spacedBy(10.dp), content = content)
}

@Composable
private fun FlowHint(text: String, isDark: Boolean) {
    // Muted colour keeps the hint visually below the header subtitle.
    Text(
        text,
        color = DS.textMuted(isDark),
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * Builds the received size, then the total and percentage if known, then the speed if known. For
 * example, with fraction 0.257 the percentage is 25, because toInt truncates. Zero speed drops the
 * speed part, and zero total leaves only the received size.
 */
fun downloadStatusText(state: UpdateFlowState.Downloading, isEnglish: Boolean): String {
    val received = formatDownloadBytes(state.downloadedBytes, isEnglish)
    // Without a known total, no "of" part or percentage is shown, which matches the null progress
    // passed to the bar.
    val base = if (state.totalBytes > 0) {
        val total = formatDownloadBytes(state.totalBytes, isEnglish)
        "$received ${if (isEnglish) "of" else "из"} $total (${(state.fraction * 100).toInt()}%)"
    } else {
        received
    }
    // The speed is formatted with the same byte formatter and gets a per-second suffix in the
    // selected language.
    return if (state.bytesPerSecond > 0) {
        val speed = formatDownloadBytes(state.bytesPerSecond, isEnglish)
        val suffix = if (isEnglish) "/s" else "/с"
        "$base · $speed$suffix"
    } else {
        base
    }
}
