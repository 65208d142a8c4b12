/*
 * Shows a collapsible advanced section for the currently visible device, rendering nothing while
 * no device is visible. Its expanded flag is local UI state, and an active onboarding walkthrough
 * opens it when the walkthrough reaches the advanced-config step. Live controls appear only when
 * the device is not offline, the hazard card only when the device supports it, and the config card
 * always.
 */
package com.garvimex.ui.simple

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.LocalAppDependencies
import com.garvimex.TrKey
import com.garvimex.device.ui.DeviceConfigCard
import com.garvimex.device.ui.DeviceHazardCard
import com.garvimex.t
import com.garvimex.theme.LocalThemeIsDark

@Composable
fun SimpleAdvancedDeviceSection(
    modifier: Modifier = Modifier,
) {
    val isDark by LocalThemeIsDark.current
    val deps = LocalAppDependencies.current
    val manager = deps.manager
    val visibleDevice by manager.ecl.uiDevice.collectAsState()
    var expanded by remember { mutableStateOf(false) }
    val onboarding = LocalSimpleOnboarding.current

    // This reruns whenever onboarding activity or the step index changes. It only ever opens the
    // section, so the user's own toggle still works between steps.
    LaunchedEffect(onboarding?.isActive, onboarding?.stepIndex) {
        val controller = onboarding ?: return@LaunchedEffect
        if (!controller.isActive) return@LaunchedEffect
        if (controller.currentStep.target == SimpleOnboardingTarget.DeviceAdvancedConfig) {
            expanded = true
        }
    }

    val dev = visibleDevice ?: return
    // The device counts as offline only when there is no live device but an offline one is held.
    // If both are null, live controls are still shown.
    val isOffline = manager.device == null && manager.ecl.offlineDevice.value != null
    ExpandableSection(
        title = t(TrKey.SIMPLE_SECTION_ADVANCED),
        expanded = expanded,
        onToggle = { expanded = !expanded },
        modifier = modifier,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (!isOffline) {
                SimpleLiveOnlineControls()
            }
            if (dev.supportsLegacyHazardExid()) {
                DeviceHazardCard(dev = dev, isDark = isDark)
            }
            DeviceConfigCard(device = dev, isDark = isDark)
        }
    }
}
