/*
 * Draws the application's header strip in Compose from state flows held by the app manager.
 * AppTopBar collects device, clock, measurement, busy, monitoring and training-demo state, then
 * runs a once-per-second polling loop that asks the manager to refresh the device clock, status
 * and last measurement. Its layout has an optional demo banner, a scrollable left cluster (device
 * title, device switcher, clock, status badges) and a right cluster. The right cluster shows one
 * of three things: live channel values, an offline configuration-file prompt, or a short
 * not-connected note. The smaller composables below render the banner, the badges and the channel
 * chips, and fmtFull formats the device clock.
 */
package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvimex.common.ChartDisplayPrefs
import com.garvimex.common.dateTimeString
import com.garvimex.device.DeviceStatus
import com.garvimex.device.DeviceType
import com.garvimex.device.displayChannelUnit
import com.garvimex.device.formatChannelValue
import com.garvimex.device.ui.UsbActiveDeviceSwitcher
import com.garvimex.hid.OnlineMonitoringPhase
import com.garvimex.theme.ChartChannelColors
import com.garvimex.theme.DS
import com.garvimex.theme.Dimens
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.ui.onboarding.pro.ProOnboardingTarget
import com.garvimex.ui.onboarding.pro.proOnboardingTarget
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_clock
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.jetbrains.compose.resources.painterResource

@Composable
fun AppTopBar() {
    val isDark = LocalThemeIsDark.current.value
    // The value is read and then discarded, so the read itself is the only effect; if it is
    // observable state, changing it recomposes the bar, and the channel colours resolved further
    // down are computed again.
    ChartDisplayPrefs.colorRevision
    val bg = DS.surface(isDark)
    val border = DS.border(isDark)
    val manager = LocalAppDependencies.current.manager
    val uiDevice by manager.ecl.uiDevice.collectAsState()
    val presentationRev by manager.devicePresentationRevision.collectAsState()
    val offlineEclFileName by manager.ecl.offlineEclFileName.collectAsState()
    val deviceTime by manager.deviceTime.collectAsState()
    val lastMeasure by manager.lastMeasure.collectAsState()
    val isDeviceBusy by manager.isLoadingState.collectAsState()
    val onlineMonitoringActive by manager.onlineMonitoringActiveForActiveDevice.collectAsState()
    val monitoringPhase by manager.online.onlineMonitoringPhase.collectAsState()
    val trainingDemoActive by manager.trainingDemoIsActive.collectAsState()
    val topBarScroll = rememberScrollState()

    // Polls once per second: device clock every tick, status every 2nd tick,
    // last measure on tick 5 of 10 while online monitoring is off.
    LaunchedEffect(manager.device, isDeviceBusy, onlineMonitoringActive, trainingDemoActive) {
        // The effect restarts whenever the device, busy flag, monitoring flag or demo flag
        // changes, and tick starts again at 0, so the first pass after any restart refreshes both
        // the clock and the status at once.
        var tick = 0
        while (isActive) {
            // In demo mode only the demo clock is advanced and no instrument calls are made,
            // whatever the device or busy state.
            if (trainingDemoActive) {
                manager.refreshTrainingDemoClock()
            } else if (manager.device != null && !isDeviceBusy) {
                manager.instrument.getDeviceTime(true)
                if (tick % 2 == 0) {
                    manager.instrument.refreshStatus()
                }
                // Tick 5 is odd, so this refresh never falls on a status tick: over ticks 0 to 9,
                // status runs on 0, 2, 4, 6 and 8 and the last measure runs only on 5, once every
                // ten seconds.
                if (!onlineMonitoringActive && tick % 10 == 5) {
                    manager.online.refreshLastMeasure()
                }
            }
            // Wrapping at 10 keeps tick bounded, and because 10 is even the every-second-tick
            // status pattern carries on unbroken across the wrap.
            tick = (tick + 1) % 10
            delay(1000L)
        }
    }

    // The result is always the current uiDevice; keying on presentationRev as well means a
    // revision bump from the manager recomposes the bar and re-reads the device's fields, even
    // when uiDevice is the same object.
    val device = remember(uiDevice, presentationRev) { uiDevice }
    // Connection is judged from manager.device at composition time and not from a collected flow,
    // while the polling loop checks the same property on every tick.
    val connected = manager.device != null
    // An offline ECL device counts only when no live device is attached and the training demo is
    // off; the value is read from the flow's current value at composition.
    val offlineFromEcl = !connected && manager.ecl.offlineDevice.value != null && !trainingDemoActive
    // With no device this is empty, and the title below falls back to a fixed label.
    val model = device?.typeTitle ?: ""
    val name = device?.name ?: t(TrKey.APP_NOT_CONNECTED)
    // With no device the list is empty, which suppresses the live channel chips on the right.
    val uiChannelEntries = device?.type?.uiChannelEntries() ?: emptyList()
    val deviceType = device?.type ?: DeviceType.UNKNOWN

    Box(Modifier.fillMaxWidth()) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(bg)
        ) {
            // The banner sits above the header row and adds to the bar's height only while the
            // demo runs.
            if (trainingDemoActive) {
                Box(Modifier.proOnboardingTarget(ProOnboardingTarget.TrainingDemoBanner)) {
                    // The exit lambda is remembered per manager, so the banner gets the same
                    // callback instance on every recomposition.
                    TrainingDemoTopBarBanner(
                        isDark,
                        remember(manager) { { manager.exitTrainingDemo() } }
                    )
                }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(Dimens.appHeaderHeight)
                    .padding(horizontal = 24.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This box takes all width the right cluster leaves over, and horizontal scrolling
                // lets the left cluster slide instead of clipping when the right side grows.
                Box(
                    Modifier
                        .weight(1f)
                        .horizontalScroll(topBarScroll)
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(Dimens.md),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // This column is registered as an onboarding highlight target for the
                        // device area.
                        Column(Modifier.proOnboardingTarget(ProOnboardingTarget.TopBarDevice)) {
                            Text(
                                model.ifEmpty { "EClerk" },
                                color = if (isDark) Color.White else DS.textPrimaryLight,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.labelMedium
                            )
                            Text(
                                name,
                                color = DS.textMuted(isDark),
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                        Box {
                            UsbActiveDeviceSwitcher()
                        }
                        // A thin vertical rule, 1 dp by 30 dp, separates the device area from the
                        // clock.
                        Box(
                            Modifier
                                .width(1.dp)
                                .height(30.dp)
                                .background(DS.buttonSecondaryBaseBg(isDark))
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                painter = painterResource(Res.drawable.ic_clock),
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = DS.textMuted(isDark)
                            )
                            Column {
                                Text(
                                    t(TrKey.TOPBAR_DEVICE_TIME),
                                    color = DS.textMuted(isDark),
                                    style = MaterialTheme.typography.labelSmall
                                )
                                // A null clock shows a dash here, and fmtFull also returns a dash
                                // for a non-positive epoch second, so both an absent time and an
                                // unset time read the same.
                                Text(
                                    deviceTime?.let { fmtFull(it) } ?: "\u2014",
                                    color = DS.textPrimary(isDark),
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Medium,
                                    fontFamily = FontFamily.Monospace
                                )
                            }
                        }
                        // The online flag needs both a live connection and DeviceStatus.ON, so a
                        // connected device in any other status shows the connected state instead.
                        OnlineBadge(
                            connected,
                            connected && device?.status == DeviceStatus.ON,
                            offlineFromEcl,
                            isDark
                        )
                        // The recording badge uses the same condition as the online state; its
                        // label switches to paused only for PausedOpenSession and shows recording
                        // for every other phase.
                        if (connected && device?.status == DeviceStatus.ON) {
                            val recordingLabel =
                                if (monitoringPhase == OnlineMonitoringPhase.PausedOpenSession) {
                                    t(TrKey.TOPBAR_UI_PAUSED)
                                } else {
                                    t(TrKey.TOPBAR_DEVICE_RECORDING)
                                }
                            DeviceRecordingBadge(recordingLabel, isDark)
                        }
                    }
                }
                Row(
                    Modifier.padding(start = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Chips need both a measurement and at least one channel entry. When a device
                    // is connected but no measurement has arrived yet, both later branches are
                    // false too, so the right cluster stays empty.
                    if (lastMeasure != null && uiChannelEntries.isNotEmpty()) {
                        // idx is the chip's position among the UI entries, while rawIdx indexes
                        // the measurement's values. For entries [(2, ch)], idx is 0 and the chip
                        // reads values[2]; getOrNull yields null when values is shorter, and the
                        // chip then shows a dash.
                        uiChannelEntries.forEachIndexed { idx, (rawIdx, ch) ->
                            val v = lastMeasure?.values?.getOrNull(rawIdx)
                            // The unit follows the current app language, and the accent colour is
                            // resolved from the raw index, channel type, display position and
                            // channel name together.
                            LiveChip(
                                ch.chName,
                                displayChannelUnit(deviceType, rawIdx, LocalAppLanguage.current),
                                v?.let { formatChannelValue(it, deviceType, rawIdx) } ?: "\u2014",
                                ch.chType,
                                ChartChannelColors.resolveForChannel(rawIdx, ch.chType, idx, ch.chName),
                                isDark
                            )
                        }
                    } else if (offlineFromEcl) {
                        // The outer width is capped at 520 dp and the file name at 340 dp with one
                        // ellipsised line, so a long file name cannot push the open button out of
                        // the bar.
                        Row(
                            Modifier.widthIn(max = 520.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(Modifier.widthIn(max = 340.dp)) {
                                Text(
                                    buildString {
                                        append(t(TrKey.TOPBAR_OFFLINE_FILE_PREFIX))
                                        // Until a file name is known, a dash follows the prefix.
                                        append(offlineEclFileName ?: "\u2014")
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    color = if (isDark) Color(0xFF9CA3AF) else Color(0xFF6B7280),
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            OutlinedButton(
                                onClick = remember(manager) {
                                    {
                                        // The picker reports asynchronously; a null result, such
                                        // as a cancelled dialog, is ignored, and only a chosen
                                        // file is passed to the ECL loader.
                                        pickOpenEclFileAsync { f ->
                                            if (f != null) {
                                                manager.ecl.loadEclConfig(f)
                                            }
                                        }
                                    }
                                },
                                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                            ) {
                                Text(
                                    text = t(TrKey.TOPBAR_OPEN_ECL_FILE),
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                    } else if (!connected) {
                        // This appears only when there is no device, no measurement to show and no
                        // offline ECL device.
                        Text(
                            t(TrKey.TOPBAR_NOT_CONNECTED_SHORT),
                            color = if (isDark) Color(0xFF6B7280) else Color(0xFFBDBDBD),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
            // The divider closes the bar below both the optional banner and the header row.
            HorizontalDivider(color = border)
        }
    }
}

/**
 * Shows the training-demo notice with the number of demo steps and an exit button that calls the
 * supplied callback; the text takes the remaining width so the button keeps its natural size.
 */
@Composable
private fun TrainingDemoTopBarBanner(
    isDark: Boolean,
    onExit: () -> Unit,
) {
    // The step count replaces every "{n}" placeholder in the translated banner text, so with 5
    // steps "{n}" becomes "5".
    val stepsCt = PRO_ONBOARDING_DEMO_STEPS.size
    Row(
        Modifier
            .fillMaxWidth()
            .background(color = if (isDark) Color(0xFF14202E) else Color(0xFFECFEFF))
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            text = "\uD83C\uDF93 " + t(TrKey.PRO_ONBOARDING_DEMO_BANNER).replace("{n}", "$stepsCt"),
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 15.sp,
            color = DS.textPrimary(isDark),
            modifier = Modifier.weight(1f),
        )
        OutlinedButton(
            onClick = onExit,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
        ) {
            Text(
                text = t(TrKey.PRO_ONBOARDING_EXIT_DEMO),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * Draws a pill in a single red tone chosen by theme: a 14% alpha fill behind a solid dot and label
 * in the full colour.
 */
@Composable
private fun DeviceRecordingBadge(label: String, isDark: Boolean) {
    val rec = if (isDark) Color(0xFFFF8585) else Color(0xFFE54848)
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(rec.copy(alpha = 0.14f))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(6.dp)
                .clip(CircleShape)
                .background(rec)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            label,
            fontFamily = FontFamily.Monospace,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            color = rec,
            lineHeight = 12.sp
        )
    }
}

/**
 * Picks a badge colour pair and label by precedence: online, then connected, then offline file,
 * then offline. The two last states share a background; in the dark theme their dot and text
 * colours differ, while in the light theme they match. The label's when block follows the same
 * order, so an online badge never reads as connected.
 */
@Composable
fun OnlineBadge(connected: Boolean, online: Boolean, offline: Boolean, isDark: Boolean) {
    val bg = when {
        online -> if (isDark) Color(0xFF14356B) else Color(0xFFDEF2EE)
        connected -> if (isDark) Color(0xFF4A3705) else Color(0xFFFFF3D6)
        else -> if (offline) (if (isDark) Color(0xFF2B1A1F) else Color(0xFFF7E3E6))
        else (if (isDark) Color(0xFF2B1A1F) else Color(0xFFF7E3E6))
    }
    val fg = when {
        online -> if (isDark) Color(0xFF5EC7B7) else Color(0xFF1A8F7E)
        connected -> if (isDark) Color(0xFFE5B43B) else Color(0xFFB76A00)
        else -> if (offline) (if (isDark) Color(0xFFFF8585) else Color(0xFFE54848))
        else (if (isDark) Color(0xFFD80000) else Color(0xFFE54848))
    }
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(bg)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(6.dp)
                .clip(CircleShape)
                .background(fg)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = when {
                online -> t(TrKey.TOPBAR_ONLINE)
                connected -> t(TrKey.TOPBAR_CONNECTED)
                offline -> t(TrKey.TOPBAR_OFFLINE_FILE)
                else -> t(TrKey.TOPBAR_OFFLINE)
            },
            fontFamily = FontFamily.Monospace, fontSize = 10.sp, fontWeight = FontWeight.Medium,
            letterSpacing = 1.sp, color = fg, lineHeight = 12.sp
        )
    }
}

/**
 * Renders one channel as a fixed 110 dp column, so neighbouring chips line up whatever the value's
 * length. A header row holds a type icon tinted with the accent on a translucent circle (20% alpha
 * dark, 12% light), the channel name in the accent and the unit in muted text. The value sits
 * below in a larger monospaced font.
 */
@Composable
fun LiveChip(
    name: String,
    unit: String,
    value: String,
    chType: ChannelType,
    accent: Color,
    isDark: Boolean
) {
    Column(Modifier.width(110.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Box(
                Modifier
                    .size(14.dp)
                    .clip(CircleShape)
                    .background(accent.copy(alpha = if (isDark) 0.2f else 0.12f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    modifier = Modifier.size(10.dp),
                    painter = channelIcon(chType),
                    contentDescription = null,
                    tint = accent
                )
            }
            Text(
                name,
                fontFamily = FontFamily.Monospace,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.sp,
                color = accent,
                lineHeight = 13.sp
            )
            Text(
                unit,
                fontFamily = FontFamily.Monospace,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.sp,
                color = DS.textMuted(isDark),
                lineHeight = 13.sp
            )
        }
        Text(
            value,
            fontFamily = FontFamily.Monospace,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            color = DS.textPrimary(isDark),
            lineHeight = 22.sp
        )
    }
}

/**
 * Device time for the top bar, in the date and time format from the settings ([dateTimeString]);
 * an unknown time (epochSecond ≤ 0) shows as a dash.
 */
fun fmtFull(instant: Instant): String? =
    if (instant.epochSecond <= 0) "\u2014" else dateTimeString(instant)
