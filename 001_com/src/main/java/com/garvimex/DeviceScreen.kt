/*
 * Builds a scrollable column of device cards from state that the app's manager and its ecl object
 * expose as flows. The device, a presentation revision, the loading flag and the training-demo
 * flag are collected as Compose state, so a change in any of them recomposes the screen. With no
 * device it shows a placeholder card; otherwise it shows info and config cards, plus time-sync and
 * hazard cards when their conditions hold.
 */
package com.garvimex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.device.ui.DeviceConfigCard
import com.garvimex.device.ui.DeviceHazardCard
import com.garvimex.device.ui.DeviceInfoCard
import com.garvimex.device.ui.DeviceNoDeviceCard
import com.garvimex.device.ui.DeviceTimeSyncCard
import com.garvimex.theme.DS
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.ui.onboarding.pro.ProOnboardingTarget
import com.garvimex.ui.onboarding.pro.proOnboardingTarget

/** Параметры устройства или файла. */
@Composable
fun DeviceParameterTableScreen() {
    val manager = LocalAppDependencies.current.manager
    val ecl = manager.ecl
    val uiDevice by ecl.uiDevice.collectAsState()
    val presentationRev by manager.devicePresentationRevision.collectAsState()
    val isLoading by manager.isLoadingState.collectAsState()
    val trainingDemoActive by manager.trainingDemoIsActive.collectAsState()

    // Keyed on both values, so the effect reruns whenever either changes; it asks the manager for
    // the demo presentation only while the demo is active and no device is shown.
    LaunchedEffect(trainingDemoActive, uiDevice) {
        if (trainingDemoActive && uiDevice == null) {
            manager.ensureTrainingDemoPresentation()
        }
    }

    val isDark = LocalThemeIsDark.current.value

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 2.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The progress bar is added above the cards only while the manager reports loading.
        if (isLoading) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxSize().padding(bottom = 0.dp),
                color = DS.blue600,
                trackColor = DS.progressTrackColor(isDark),
            )
        }

        // Keying on presentationRev means a revision change recomposes the cards even when
        // uiDevice is unchanged.
        val dev = remember(uiDevice, presentationRev) { uiDevice }
        if (dev == null) {
            DeviceNoDeviceCard(isDark)
        } else {
            // True only when there is no live manager device but ecl holds an offline one; its
            // negation goes to DeviceInfoCard and it hides the time-sync card.
            val fromFile = manager.device == null && ecl.offlineDevice.value != null
            Box(Modifier.proOnboardingTarget(ProOnboardingTarget.DeviceInfo)) {
                DeviceInfoCard(dev, isDark, !fromFile)
            }
            if (!fromFile) {
                Box(Modifier.proOnboardingTarget(ProOnboardingTarget.DeviceTimeSync)) {
                    DeviceTimeSyncCard(isDark)
                }
            }
            // The hazard card appears only for devices that report supportsLegacyHazardExid.
            if (dev.supportsLegacyHazardExid()) {
                DeviceHazardCard(dev, isDark)
            }
            Box(Modifier.proOnboardingTarget(ProOnboardingTarget.DeviceConfig)) {
                DeviceConfigCard(dev, isDark)
            }
        }
    }
}
