/*
 * Draws the app's vertical navigation sidebar and also runs some navigation and session-loading
 * side effects. It reads the current screen and the collapse flag from NavigationState, and it
 * writes currentScreen back when an item is clicked or a route gets redirected. Many manager flows
 * are collected as state so that the sessions card, the loading progress, the open-session badge
 * and the Online attention dot recompose when they change. A per-device flag works with the
 * LaunchedEffect blocks to request sessions from the instrument at most once per device while none
 * are loaded.
 */
package com.garvimex.ui.navigation

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvimex.LocalAppDependencies
import com.garvimex.LocalAppLanguage
import com.garvimex.NavigationState
import com.garvimex.Screen
import com.garvimex.TrKey
import com.garvimex.logging.AppLogger
import com.garvimex.logging.PlatformLogging
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.Dimens
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.Radius
import com.garvimex.theme.SecondaryButton
import com.garvimex.theme.DsLinearProgress
import com.garvimex.ui.onboarding.pro.ProOnboardingTarget
import com.garvimex.ui.onboarding.pro.proOnboardingTarget
import com.garvimex.ui.onboarding.pro.proSidebarTarget
import com.garvimex.ui.settings.BugReportDialog
import com.garvimex.ui.shell.cancelSessionsLoadWithToast
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.eclerk_wordmark
import norvonix.common.generated.resources.ic_sidebar_menu
import org.jetbrains.compose.resources.painterResource

/**
 * Вертикальный сайдбар навигации.
 *
 * @param navigationState Состояние навигации: текущий экран и флаг сворачивания.
 * @param modifier Модификатор корневого контейнера.
 */
@Composable
fun AppNavigation(
    navigationState: NavigationState,
    modifier: Modifier = Modifier,
) {
    // All DS colours below take this dark-theme flag, so a theme switch recolours the whole
    // sidebar in one recomposition.
    val isDark = LocalThemeIsDark.current.value
    var isCollapsed = navigationState.sidebarCollapsed
    val borderColor = DS.border(isDark)
    val bgColor = DS.surface(isDark)
    /**
     * Сайдбар: ширина анимируется только вне legacy-компоновки (иначе фиксированные dp).
     */
    val winLegacy = System.getProperty("eclerk.winLegacy", "false").equals("true", ignoreCase = true)
    // The winLegacy flag comes from the eclerk.winLegacy system property, compared
    // case-insensitively, so "TRUE" also enables it. In legacy mode the tween lasts 0 ms, and
    // sidebarW ignores the animated value anyway.
    val animatedWidth by animateDpAsState(
        targetValue = if (isCollapsed) 56.dp else 240.dp,
        animationSpec = tween(if (winLegacy) 0 else 200),
        label = "sidebar_width",
    )
        // Collapsed is 56.dp and expanded is 240.dp in both branches. Only the non-legacy branch
        // passes through the 200 ms animation, so intermediate widths such as 148.dp appear only
        // there.
        val sidebarW =
            if (winLegacy) {
                if (isCollapsed) 56.dp else 240.dp
            } else {
                animatedWidth
            }
         // Each collectAsState below subscribes for as long as the sidebar is composed. A new
         // emission recomposes AppNavigation and may restart the LaunchedEffect blocks keyed on
         // that value.
         val appContext = LocalAppDependencies.current
         val manager = appContext.manager
         val sessionsCount by manager.sessions.sessionsCount.collectAsState()
         val device by manager.ecl.uiDevice.collectAsState()
          val devicePresentationRevision by manager.devicePresentationRevision.collectAsState()
                val isOfflineDevice by manager.ecl.isOfflineFromEclFile.collectAsState()
                val isOnlineMonitoring by manager.onlineMonitoringActiveForActiveDevice.collectAsState()
                val onlineMonitoringPhase by manager.online.onlineMonitoringPhase.collectAsState()
                val onlineHistory by manager.online.onlineHistory.collectAsState()
                // This is a plain call, not collected state, so the badge value is refreshed only
                // when something else recomposes the sidebar.
                val hasInterruptedOpenSessionBadge =
                     manager.online.hasUnfinishedDeviceRecordingSession()
                 // The revision key makes the status read again even when the device object is the
                 // same instance, for example after its presentation was updated in place.
                 val deviceStatus =
                     remember(device, devicePresentationRevision) {
                         device?.status
                     }
                 // The highlight is recomputed only when one of these keys changes. A history
                 // change that keeps the same size does not re-evaluate it.
                 val showOnlineNavDot =
                     remember(
                          devicePresentationRevision,
                          deviceStatus,
                         onlineMonitoringPhase,
                         isOnlineMonitoring,
                         onlineHistory.size,
                     ) {
                          manager.online.shouldHighlightOnlineNavItem()
                     }
                 // This loading flag works alongside loadingProg.isLoading. Either one being true
                 // switches the card to progress mode.
                 val isLoadingSessions by manager.isLoadingState.collectAsState()
         val trainingDemoActive by manager.trainingDemoIsActive.collectAsState()
         val loadingProg by manager.loadingProgress.collectAsState()
         // This decides whether the cancel button appears under the progress bar.
         val sessionsLoadUserCancellable by manager.instrument.sessionsLoadRunning.collectAsState()
         // A non-null value means a legacy decision is pending. That blocks the auto-request in
         // the effect below.
         val pendingLegacyNonOff by manager.legacy.pendingLegacyNonOffDecision.collectAsState()
         val appLang = LocalAppLanguage.current

        // Диалог отправки логов (пункт скрыт, если платформа не поддерживает экспорт)
    var showBugReport by remember { mutableStateOf(false) }
    // When this is false, both the bug-report item and its click path are left out of the sidebar.
    val bugReportSupported = PlatformLogging.supportsEncryptedLogExport

    /** Сессии для текущего устройства уже запрошены; сбрасывается при смене устройства, ставится после legacy-решения. */
    var sessionsRequestedForCurrentDevice by remember { mutableStateOf(false) }
    // The effect restarts only when recomposition sees a different manager.device. It clears the
    // flag so a newly connected device can get its own one-time request.
    LaunchedEffect(manager.device) {
        sessionsRequestedForCurrentDevice = false
    }
    // Setting the flag while the decision is pending means that once pendingLegacyNonOff returns
    // to null, the auto-request below will not fire for this device.
    LaunchedEffect(pendingLegacyNonOff) {
        if (pendingLegacyNonOff != null) sessionsRequestedForCurrentDevice = true
    }

    // Auto-request sessions once per device while none are loaded.
    LaunchedEffect(manager.device, isLoadingSessions, sessionsCount, pendingLegacyNonOff, trainingDemoActive) {
        // Training demo mode never triggers a real session request.
        if (trainingDemoActive) return@LaunchedEffect
        if (pendingLegacyNonOff != null) return@LaunchedEffect
        // For a device that loads all sessions on connect, the flag is only marked. getSessions is
        // not called from here.
        if (manager.device?.eagerLoadAllSessionsOnConnect() == true) {
            sessionsRequestedForCurrentDevice = true
            return@LaunchedEffect
        }
        // All four conditions must hold. For example, a new device with 0 sessions and no load
        // running triggers one request. When loading later flips from true to false with the count
        // still 0, the effect restarts but the flag stops a second request.
        if (!sessionsRequestedForCurrentDevice && !isLoadingSessions && manager.device != null && sessionsCount == 0) {
            // The flag is set before the call, so it stays set even if the request does not
            // complete.
            sessionsRequestedForCurrentDevice = true
            manager.instrument.getSessions(false)
        }
    }

    // Legacy: Screen.Calibration перенаправляется на Screen.Device.
    LaunchedEffect(navigationState.currentScreen) {
        // A currentScreen of Calibration is never left in place; it is replaced immediately. The
        // log line records each redirect.
        if (navigationState.currentScreen == Screen.Calibration) {
            AppLogger.info("Nav", "Redirect Screen.Calibration -> Screen.Device (legacy route)")
            navigationState.currentScreen = Screen.Device
        }
    }
    // This matches the nav list, which hides Online for a device opened from an ECL file. It also
    // moves the user off Online if the device becomes offline while that screen is open.
    LaunchedEffect(isOfflineDevice, navigationState.currentScreen) {
        if (isOfflineDevice && navigationState.currentScreen == Screen.Online) {
            navigationState.currentScreen = Screen.Device
        }
    }

    // The root Box holds the sidebar column and a 1.dp right-edge border drawn over it.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .width(sidebarW),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgColor),
    ) {
        // When collapsed, only the toggle button remains, centred with 8.dp padding. When
        // expanded, the brand block and the button are pushed to opposite ends with 16.dp padding.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(Dimens.appHeaderHeight)
                .padding(horizontal = if (isCollapsed) 8.dp else 16.dp, vertical = 0.dp),
            horizontalArrangement = if (isCollapsed) Arrangement.Center else Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (!isCollapsed) {
                Column(
                    modifier = Modifier,
                ) {
                    // The wordmark is fitted into a height of 13.dp and at most 84.dp of width. It
                    // is tinted white on dark and dark grey on light so one drawable serves both
                    // themes.
                    Image(
                        painter = painterResource(Res.drawable.eclerk_wordmark),
                        contentDescription = t(TrKey.SIDEBAR_BRAND),
                        modifier = Modifier
                            .padding(bottom = 2.dp)
                            .height(13.dp)
                            .widthIn(max = 84.dp),
                        alignment = Alignment.CenterStart,
                        contentScale = ContentScale.Fit,
                        colorFilter = androidx.compose.ui.graphics.ColorFilter.tint(
                            if (isDark) androidx.compose.ui.graphics.Color.White 
                            else androidx.compose.ui.graphics.Color(0xFF353535)
                        )
                    )
                    Text(
                        t(TrKey.SIDEBAR_SUBTITLE),
                        color = DS.textMuted(isDark),
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
            // This button is the only control here that changes the collapse state, and it does so
            // through navigationState.
            IconButton(
                onClick = { navigationState.toggleSidebarByUser() },
                modifier = Modifier.size(32.dp),
            ) {
                Icon(
                    painter = painterResource(Res.drawable.ic_sidebar_menu),
                    contentDescription = if (isCollapsed) t(TrKey.SIDEBAR_EXPAND) else t(TrKey.SIDEBAR_COLLAPSE),
                    modifier = Modifier.size(18.dp),
                    tint = DS.textMuted(isDark),
                )
            }
        }

        HorizontalDivider(
            color = borderColor,
        )

        // The sessions card and its trailing divider exist only when expanded. When collapsed, a
        // 4.dp spacer takes their place.
        if (!isCollapsed) {
            Box(
                modifier = Modifier
                    .padding(horizontal = 14.dp, vertical = 8.dp)
                    .fillMaxWidth()
                    .background(DS.container(isDark), Radius.cardShape)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                Column(modifier = Modifier) {
                    // Progress mode replaces both the "sessions" caption and the count. The count
                    // is shown only when neither loading source is active.
                    val showSessionsLoadProgress = isLoadingSessions || loadingProg.isLoading
                    if (!showSessionsLoadProgress) {
                        Text(
                            t(TrKey.SIDEBAR_SESSIONS_COUNT),
                            color = DS.textMuted(isDark),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    if (showSessionsLoadProgress) {
                        Spacer(Modifier.height(4.dp))
                        // The percent suffix appears only for determinate progress. For example,
                        // progress 0.374 becomes 37.4, toInt gives 37, and the suffix reads "
                        // (37%)".
                        val pct =
                            if (loadingProg.hasPercent) {
                                " (${(loadingProg.progress * 100).toInt()}%)"
                            } else {
                                ""
                            }
                        // The progress message prefix chooses a translated stage title. Any
                        // message without a known prefix, including a blank one, falls back to
                        // SIDEBAR_STAGE_LOAD.
                        val stageLabel =
                            when {
                                loadingProg.message.startsWith("Шаг 1/3") -> t(TrKey.SIDEBAR_STAGE_PREP)
                                loadingProg.message.startsWith("Шаг 2/3") -> t(TrKey.SIDEBAR_STAGE_READ)
                                loadingProg.message.startsWith("Шаг 3/3") -> t(TrKey.SIDEBAR_STAGE_PROCESS)
                                loadingProg.message.startsWith("Очистка:") -> t(TrKey.SIDEBAR_STAGE_ERASE)
                                  loadingProg.message.startsWith("Online:") -> t(TrKey.ONLINE_LOADING_STAGE)
                                else -> t(TrKey.SIDEBAR_STAGE_LOAD)
                            }
                        Text(
                            stageLabel + pct,
                            color = if (isDark) androidx.compose.ui.graphics.Color.White else DS.textPrimaryLight,
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The raw message is shown under the stage title, up to two lines with an
                        // ellipsis. A blank message is replaced by the default stage text.
                        Text(
                            loadingProg.message.ifBlank { t(TrKey.SIDEBAR_STAGE_DEFAULT) },
                            color = DS.textMuted(isDark),
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.height(6.dp))
                        // With a percent, the bar is determinate, and its value is clamped so
                        // that, for example, 1.2 draws as full. Without a percent, an
                        // indeterminate bar is shown.
                        if (loadingProg.hasPercent) {
                            DsLinearProgress(
                                progress = { loadingProg.progress.coerceIn(0f, 1f) },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(4.dp),
                                trackColor = DS.progressTrackColor(isDark),
                            )
                        } else {
                            DsLinearProgress(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(4.dp),
                                trackColor = DS.progressTrackColor(isDark),
                            )
                        }
                        // Cancel is offered only while the instrument reports that a session load
                        // is running. The click goes through the shared toast-showing cancel
                        // helper.
                        if (sessionsLoadUserCancellable) {
                            Spacer(Modifier.height(8.dp))
                            SecondaryButton(
                                text = t(TrKey.LOADING_CANCEL),
                                onClick = { cancelSessionsLoadWithToast(manager) },
                                isDark = isDark,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    } else {
                        Text(
                            sessionsCount.toString(),
                            color = if (isDark) androidx.compose.ui.graphics.Color.White else DS.textPrimaryLight,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                        )
                         // The amber badge is shown under the count only outside progress mode.
                         if (hasInterruptedOpenSessionBadge) {
                             Spacer(Modifier.height(6.dp))
                             Text(
                                 t(TrKey.SIDEBAR_OPEN_SESSION_BADGE),
                                 color = DS.warningAmber,
                                 style = MaterialTheme.typography.labelSmall,
                                 fontWeight = FontWeight.SemiBold,
                             )
                         }
                    }
                }
            }
            HorizontalDivider(
                color = borderColor,
            )
        } else {
            Spacer(Modifier.height(4.dp))
        }

        // Main nav items
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = if (isCollapsed) 4.dp else 8.dp, vertical = 0.dp),
        ) {
            // Online не показывается для устройства, открытого из ECL-файла.
            val navScreens = buildList {
                // Device, Data, Chart, Report and Audit are always listed in this order. Online
                // sits second unless the device was opened from an ECL file.
                add(Screen.Device)
                if (!isOfflineDevice) add(Screen.Online)
                add(Screen.Data)
                add(Screen.Chart)
                add(Screen.Report)
                add(Screen.Audit)
            }
            // Only Online can show the alert dot; for every other screen showAttentionDot is false.
            for (screen in navScreens) {
                // Each item is selected when it equals currentScreen. Screens without an
                // onboarding target get a plain Modifier.
                NavItem(
                    screen = screen,
                    isSelected = navigationState.currentScreen == screen,
                    isDark = isDark,
                    collapsed = isCollapsed,
                    showAttentionDot = screen == Screen.Online && showOnlineNavDot,
                    onClick = { navigationState.currentScreen = screen },
                    modifier = screen.proSidebarTarget()?.let { Modifier.proOnboardingTarget(it) }
                        ?: Modifier,
                )
            }
        }

            // This divider separates the weighted main list from the service items, which keep
            // their natural height at the bottom.
            HorizontalDivider(
                color = borderColor,
            )

            // Service items
            Column(
                modifier = Modifier.padding(
                    horizontal = if (isCollapsed) 4.dp else 8.dp,
                    vertical = 4.dp,
                ),
            ) {
                // The service items are listed explicitly, and none of them can show the attention
                // dot.
                NavItem(
                    screen = Screen.OurDevices,
                    isSelected = navigationState.currentScreen == Screen.OurDevices,
                    isDark = isDark,
                    collapsed = isCollapsed,
                    showAttentionDot = false,
                    onClick = { navigationState.currentScreen = Screen.OurDevices },
                )
                // Instruction and Settings are tagged as sidebar onboarding targets so the
                // onboarding flow can point at them.
                NavItem(
                    screen = Screen.Instruction,
                    isSelected = navigationState.currentScreen == Screen.Instruction,
                    isDark = isDark,
                    collapsed = isCollapsed,
                    showAttentionDot = false,
                    onClick = { navigationState.currentScreen = Screen.Instruction },
                    modifier = Modifier.proOnboardingTarget(ProOnboardingTarget.SidebarInstruction),
                )
                NavItem(
                    screen = Screen.Settings,
                    isSelected = navigationState.currentScreen == Screen.Settings,
                    isDark = isDark,
                    collapsed = isCollapsed,
                    showAttentionDot = false,
                    onClick = { navigationState.currentScreen = Screen.Settings },
                    modifier = Modifier.proOnboardingTarget(ProOnboardingTarget.SidebarSettings),
                )
                // Отправить лог об ошибке — после «Настройки».
                // Показываем только если платформа поддерживает экспорт логов.
                if (bugReportSupported) {
                    // Clicking this item only sets the local flag. BugReportDialog reads that flag
                    // as its visible parameter.
                    BugReportNavItem(
                        isDark = isDark,
                        collapsed = isCollapsed,
                        onClick = { showBugReport = true },
                    )
                }
            }
                // The dialog is composed on every pass, with visibility passed in. Dismissing it
                // resets the flag so the item can open it again.
                BugReportDialog(
                    visible = showBugReport,
                    onDismiss = { showBugReport = false },
                    isDark = isDark,
                    appLang = appLang,
                )

        // The fixed footer text is shown only when expanded, slightly faded in the light theme.
        // When collapsed, a 12.dp spacer keeps the bottom margin.
        if (!isCollapsed) {
            Text(
                "v2.0 · © 2026 Acme Instruments",
                modifier = Modifier.padding(start = 20.dp, end = 0.dp, top = 4.dp, bottom = 12.dp),
                color = DS.textMuted(isDark).copy(alpha = if (isDark) 1f else 0.75f),
                style = MaterialTheme.typography.labelSmall,
            )
        } else {
            Spacer(Modifier.height(12.dp))
        }
        }
        // Aligned to CenterEnd inside the root Box, this 1.dp strip draws the sidebar's right
        // border at every width, collapsed or expanded.
        Box(
            Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight()
                .width(1.dp)
                .background(borderColor),
        )
    }
}
