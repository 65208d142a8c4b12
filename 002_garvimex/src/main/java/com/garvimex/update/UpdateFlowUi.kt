/*
 * Renders the self-update flow in Compose: it collects StateFlows from UpdateFlowController,
 * UpdateUiCoordinator and DeviceService.manager, maps each UpdateFlowState to a header, progress
 * bar, warnings and buttons, and sends button taps back to controller methods. UpdateFlowBanner
 * wraps the panel in an animated floating card with a blurred shadow, and remembers the last
 * non-Idle state so the card still has content while it animates out. PostUpdateResultHost reads
 * the outcome of a previous install and turns success into a toast and any failure into a modal
 * dialog. The private helpers keep headers, hints and button rows alike across states.
 * downloadStatusText builds the bytes, percent and speed line shown while downloading.
 */
package com.garvimex.update

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.hid.DeviceService
import com.garvimex.t
import com.garvimex.theme.ActionToastController
import com.garvimex.theme.AppDialogCard
import com.garvimex.theme.DS
import com.garvimex.theme.DialogButtonRow
import com.garvimex.theme.DsLinearProgress
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import norvonix.common.generated.resources.Res
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/**
 * UI самообновления.
 *
 * - [UpdateFlowPanel] — содержимое флоу по текущему [UpdateFlowState].
 * - [UpdateFlowBanner] — окошко поверх интерфейса, не блокирует его;
 *   показывается при активном флоу, если баннер не скрыт и нет ожидающего
 *   диалога обновления.
 * - [PostUpdateResultHost] — реакция на итог прошлой установки:
 *   тост об успехе или алерт с кодом ошибки.
 * - [updateBlockedByDevice] — установку нельзя запускать во время
 *   онлайн-мониторинга и загрузки.
 */
private val BannerShape = RoundedCornerShape(16.dp)
/**
 * Blur radius of the shadow layer, kept in dp and converted to pixels inside the banner because
 * BlurEffect takes pixel radii.
 */
private val BannerShadowBlur = 20.6.dp
/**
 * Padding around the card that leaves room for the blurred shadow to spread past the card's edges.
 */
private val BannerShadowPad = 28.dp

/** Устройство занято — самообновление сейчас блокируется. */
@Composable
fun updateBlockedByDevice(): Boolean {
    // Both flags are collected with collectAsState, so any composable calling this recomposes
    // whenever either flag changes.
    val manager = DeviceService.manager
    val onlineActive by manager.onlineMonitoringActiveForActiveDevice.collectAsState()
    val loading by manager.isLoadingState.collectAsState()
    // Either flag alone blocks installing; the result is false only when monitoring is off and
    // nothing is loading.
    return onlineActive || loading
}

/** Содержимое флоу. [onHide] задан → показать кнопку скрытия. */
@Composable
fun UpdateFlowPanel(state: UpdateFlowState, isDark: Boolean, onHide: (() -> Unit)? = null) {
    // Only downloadStatusText uses this flag; every other string comes from t() with a key.
    val isEnglish = LocalAppLanguage.current == AppLanguage.EN
    // In the Ready state this flag switches the subtitle, the warning text and the secondary
    // button between scheduling and cancelling install-on-exit.
    val installOnExit by UpdateFlowController.installOnExit.collectAsState()
    // Only the Ready branch reads this value, where it shows the busy notice and disables Install
    // now.
    val blocked = updateBlockedByDevice()

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each state draws its own layout inside the same 12dp-spaced column; Idle adds no
        // children, so the column stays empty.
        when (state) {
            UpdateFlowState.Idle -> Unit

            is UpdateFlowState.Downloading -> {
                FlowHeader(
                    icon = Res.drawable.ic_download,
                    accent = DS.blue600,
                    title = t(TrKey.UPDATE_FLOW_DOWNLOADING_TITLE, state.manifest.versionSemver),
                    subtitle = downloadStatusText(state, isEnglish),
                    isDark = isDark,
                )
                // A lambda is passed only when the total size is known, and it reads
                // state.fraction when it is called; with totalBytes 0 or below, progress is null,
                // the same value the Verifying and Installing states pass.
                DsLinearProgress(
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
                    progress = if (state.totalBytes > 0) {
                        { state.fraction }
                    } else {
                        null
                    },
                    trackColor = DS.progressTrackColor(isDark),
                )
                FlowHint(t(TrKey.UPDATE_FLOW_RESUME_HINT), isDark)
                // The buttons each take weight 1f, so Stop and Hide split the row equally when
                // both are present.
                FlowButtons {
                    SecondaryButton(
                        text = t(TrKey.UPDATE_FLOW_STOP_DOWNLOAD),
                        onClick = { UpdateFlowController.cancelDownload() },
                        isDark = isDark,
                        modifier = Modifier.weight(1f),
                    )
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
                // Verifying keeps the downloading title with the target version and changes only
                // the subtitle and the progress bar.
                FlowHeader(
                    icon = Res.drawable.ic_refresh,
                    accent = DS.blue600,
                    title = t(TrKey.UPDATE_FLOW_DOWNLOADING_TITLE, state.manifest.versionSemver),
                    subtitle = t(TrKey.UPDATE_FLOW_VERIFYING),
                    isDark = isDark,
                )
                DsLinearProgress(
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
                    progress = null,
                    trackColor = DS.progressTrackColor(isDark),
                )
            }

            is UpdateFlowState.Ready -> {
                // The subtitle tells whether install-on-exit is already set; the title always
                // carries the manifest version.
                FlowHeader(
                    icon = Res.drawable.ic_check,
                    accent = DS.green600,
                    title = t(TrKey.UPDATE_FLOW_READY_TITLE, state.manifest.versionSemver),
                    subtitle = t(
                        if (installOnExit) {
                            TrKey.UPDATE_FLOW_INSTALL_ON_EXIT_SET
                        } else {
                            TrKey.UPDATE_FLOW_READY_HINT
                        },
                    ),
                    isDark = isDark,
                )
                // The warning names what will interrupt the app: exiting when install-on-exit is
                // set, otherwise restarting.
                RestartWarning(
                    t(
                        if (installOnExit) {
                            TrKey.UPDATE_FLOW_EXIT_WARNING
                        } else {
                            TrKey.UPDATE_FLOW_RESTART_WARNING
                        },
                    ),
                    isDark,
                )
                // The busy notice appears just above the install button that it explains being
                // disabled.
                if (blocked) {
                    Text(
                        text = t(TrKey.UPDATE_UNSAFE_BUSY),
                        color = DS.red600,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // Disabled while the device is busy. For example, with online monitoring active,
                // blocked is true and enabled is false.
                PrimaryButton(
                    text = t(TrKey.UPDATE_FLOW_INSTALL_NOW),
                    onClick = { UpdateFlowController.installNow() },
                    enabled = !blocked,
                    modifier = Modifier.fillMaxWidth(),
                )
                FlowButtons {
                    // One button toggles install-on-exit: it cancels through
                    // setInstallOnExit(false) when the flag is set, and schedules through
                    // scheduleInstallOnExit otherwise.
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
                    // "Later" calls the same onHide callback as the Hide button in the downloading
                    // state.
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
                // Installing has no buttons, so nothing can be stopped or hidden from the panel
                // during this step.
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
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
                    progress = null,
                    trackColor = DS.progressTrackColor(isDark),
                )
            }

            is UpdateFlowState.Failed -> {
                // The failure stage picks the subtitle key, and state.message is passed to it as
                // an argument.
                FlowHeader(
                    icon = Res.drawable.ic_close,
                    accent = DS.red600,
                    title = t(TrKey.UPDATE_POST_FAILED_TITLE),
                    subtitle = t(
                        when (state.stage) {
                            UpdateFailureStage.Download -> TrKey.UPDATE_FLOW_FAILED_DOWNLOAD
                            UpdateFailureStage.Verify -> TrKey.UPDATE_FLOW_FAILED_VERIFY
                            UpdateFailureStage.Launch -> TrKey.UPDATE_FLOW_FAILED_LAUNCH
                        },
                        state.message,
                    ),
                    isDark = isDark,
                )
                FlowButtons {
                    // Retry starts a new download with the manifest kept in the Failed state, so
                    // it targets the same version.
                    PrimaryButton(
                        text = t(TrKey.UPDATE_FLOW_RETRY),
                        onClick = { UpdateFlowController.startDownload(state.manifest) },
                        modifier = Modifier.weight(1f),
                    )
                    SecondaryButton(
                        text = t(TrKey.UPDATE_FLOW_CLOSE),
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
 * Окошко вокруг [UpdateFlowPanel]. Не блокирует интерфейс; показывается,
 * когда флоу активен, баннер не скрыт и нет ожидающего диалога обновления.
 */
@Composable
fun UpdateFlowBanner(isDark: Boolean, modifier: Modifier = Modifier) {
    val state by UpdateFlowController.state.collectAsState()
    val hidden by UpdateFlowController.bannerHidden.collectAsState()
    val pending by UpdateUiCoordinator.pendingManifest.collectAsState()
    // All three conditions must hold. Downloading with the banner hidden is not visible, and Ready
    // while a manifest is pending is not visible either, so the banner never shows at the same
    // time as the pending update dialog.
    val visible = state !is UpdateFlowState.Idle && !hidden && pending == null
    // Последнее активное состояние держим на экране во время exit-анимации:
    // после перехода state в Idle окошко ещё какое-то время уезжает.
    val lastVisible = remember { mutableStateOf<UpdateFlowState>(UpdateFlowState.Idle) }
    // This runs directly during composition on every recomposition. Idle is never stored, so after
    // the flow ends the value keeps the last active state, and it stays Idle only until the first
    // active state arrives.
    if (state !is UpdateFlowState.Idle) lastVisible.value = state

    // Enter takes 260 ms and exit 200 ms; both slide by half the banner's height (it / 2) while
    // fading, so the card moves in from below and moves back down as it leaves.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = slideInVertically(animationSpec = tween(260)) { it / 2 } + fadeIn(animationSpec = tween(260)),
        exit = slideOutVertically(animationSpec = tween(200)) { it / 2 } + fadeOut(animationSpec = tween(200)),
    ) {
        val density = LocalDensity.current
        // The dp radius is converted with the current density, for example 20.6dp at density 2
        // gives 41.2 px.
        val shadowBlurPx = with(density) { BannerShadowBlur.toPx() }
        // The card is held between 360 and 420 dp wide whatever the panel content measures.
        Box(
            modifier = Modifier
                .padding(BannerShadowPad)
                .widthIn(min = 360.dp, max = 420.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The shadow is a black 15% alpha rounded shape the size of the card, drawn before it
            // and blurred. Decal edges treat pixels outside the layer as transparent, so the blur
            // fades out instead of repeating its edge.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .graphicsLayer {
                        renderEffect = BlurEffect(
                            radiusX = shadowBlurPx,
                            radiusY = shadowBlurPx,
                            edgeTreatment = TileMode.Decal,
                        )
                    }
                    .background(Color.Black.copy(alpha = 0.15f), BannerShape),
            )
            // The card is clipped to the same shape as the shadow, so the surface colour and the
            // shadow corners line up.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(BannerShape)
                    .background(DS.surface(isDark))
                    .padding(horizontal = 18.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The panel gets lastVisible instead of state, so it keeps drawing the last active
                // state during the exit animation. Only Downloading and Ready get a hide callback;
                // Verifying, Installing and Failed are shown without one.
                UpdateFlowPanel(
                    state = lastVisible.value,
                    isDark = isDark,
                    onHide = if (lastVisible.value is UpdateFlowState.Downloading ||
                        lastVisible.value is UpdateFlowState.Ready
                    ) {
                        { UpdateFlowController.hideBanner() }
                    } else {
                        null
                    },
                )
            }
        }
    }
}

/** Глобальная реакция на итог предыдущей установки (тост / аварийный алерт). */
@Composable
fun PostUpdateResultHost(isDark: Boolean) {
    val result by UpdateUiCoordinator.postUpdateResult.collectAsState()
    // With no result nothing is composed; the early return also skips the language lookup.
    val current = result ?: return
    val isEnglish = LocalAppLanguage.current == AppLanguage.EN

    if (current is PostUpdateResult.Installed) {
        // The success text uses the running app's build version from AppBuildInfo, not a field of
        // the result.
        val successMessage = t(TrKey.UPDATE_POST_SUCCESS, AppBuildInfo.versionBuild)
        // The effect is keyed on the result, so each distinct Installed result shows one toast and
        // then asks the coordinator to clear it.
        LaunchedEffect(current) {
            ActionToastController.showSuccess(successMessage)
            UpdateUiCoordinator.clearPostUpdateResult()
        }
        // Returning here means a successful install never opens the dialog below.
        return
    }

    // Failed includes the installer exit code description and both versions, while
    // VersionUnchanged shows only the two versions. The Installed branch is there because when
    // must be exhaustive, but the return above means it is never reached.
    val body = when (current) {
        is PostUpdateResult.Failed -> t(
            TrKey.UPDATE_POST_FAILED_BODY,
            current.targetVersion,
            innoSetupExitCodeDescription(current.exitCode, isEnglish),
            current.currentVersion,
        )
        is PostUpdateResult.VersionUnchanged -> t(
            TrKey.UPDATE_POST_UNCHANGED_BODY,
            current.currentVersion,
            current.targetVersion,
        )
        is PostUpdateResult.Installed -> ""
    }

    // Dismissing the dialog from outside calls the same clear as the Close button, so the result
    // is handled either way.
    Dialog(onDismissRequest = { UpdateUiCoordinator.clearPostUpdateResult() }) {
        AppDialogCard(isDark, Modifier.widthIn(min = 360.dp, max = 480.dp)) {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                FlowHeader(
                    icon = Res.drawable.ic_alert_triangle,
                    accent = DS.red600,
                    title = t(TrKey.UPDATE_POST_FAILED_TITLE),
                    subtitle = null,
                    isDark = isDark,
                )
                Text(
                    text = body,
                    color = DS.textSub(isDark),
                    style = MaterialTheme.typography.bodySmall,
                )
                FlowHint(t(TrKey.UPDATE_POST_RETRY_HINT), isDark)
                FlowButtons {
                    // The log button appears only for a non-blank logPath; an empty or whitespace
                    // path leaves Close alone in the row.
                    if (current.logPath.isNotBlank()) {
                        SecondaryButton(
                            text = t(TrKey.UPDATE_POST_OPEN_LOG),
                            onClick = { AppUpdate.openInstallLog(current.logPath) },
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

/**
 * Amber-tinted bordered box with a warning icon. The fill is stronger in dark theme (0.18 alpha)
 * than in light theme (0.10), and the border stays at 0.35.
 */
@Composable
private fun RestartWarning(text: String, isDark: Boolean) {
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
        // The 1dp top padding inside the 16dp box lines the icon up with the first text line,
        // because the row aligns to the top.
        Icon(
            painter = painterResource(Res.drawable.ic_alert_triangle),
            contentDescription = null,
            modifier = Modifier.size(16.dp).padding(top = 1.dp),
            tint = DS.warningAmber,
        )
        Text(
            text = text,
            color = DS.textPrimary(isDark),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Header with the icon in a tinted 36dp circle and a weighted text column; the circle is more
 * opaque in dark theme (0.22 versus 0.12 alpha).
 */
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
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(accent.copy(alpha = if (isDark) 0.22f else 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = accent,
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                color = DS.textPrimary(isDark),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // A null subtitle leaves only the title, as in the Installing state and the failure
            // dialog.
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = DS.textSub(isDark),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Thin wrapper that fixes 10dp spacing, so every state's button row looks the same.
 */
@Composable
private fun FlowButtons(content: @Composable RowScope.() -> Unit) {
    DialogButtonRow(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

/**
 * Secondary explanatory line in the muted text colour, used for the resume hint and the retry
 * hint.
 */
@Composable
private fun FlowHint(text: String, isDark: Boolean) {
    Text(
        text = text,
        color = DS.textMuted(isDark),
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * Builds the status text from the bytes downloaded, the total and the speed. For example, with a
 * known total and fraction 0.4567, the English text reads "done of total (45%)", because toInt
 * truncates 45.67. With totalBytes 0 or below, only the downloaded amount is shown.
 */
fun downloadStatusText(state: UpdateFlowState.Downloading, isEnglish: Boolean): String {
    val done = formatDownloadBytes(state.downloadedBytes, isEnglish)
    val base = if (state.totalBytes > 0) {
        val total = formatDownloadBytes(state.totalBytes, isEnglish)
        // The percent comes from state.fraction, not from dividing the byte counts here, so it
        // matches the progress bar.
        val percent = (state.fraction * 100).toInt()
        if (isEnglish) "$done of $total ($percent%)" else "$done из $total ($percent%)"
    } else {
        done
    }
    // A speed of 0 or below is left out; otherwise it is appended after a middle dot with a
    // localized per-second suffix.
    return if (state.bytesPerSecond > 0) {
        "$base · ${formatDownloadBytes(state.bytesPerSecond, isEnglish)}${if (isEnglish) "/s" else "/с"}"
    } else {
        base
    }
}
