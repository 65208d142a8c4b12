/*
 * Shows a collapsible advanced block for the current device, taken from the manager's uiDevice
 * flow, and renders nothing while that flow holds null. Expansion lives in local remembered state,
 * which the user toggles and which onboarding can force open. Live online controls appear only
 * when the device did not come from an offline file, and the hazard card only when the device
 * supports the legacy hazard check.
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

/** Расширенный блок устройства. */
@Composable
fun SimpleAdvancedDeviceSection(
    modifier: Modifier = Modifier,
) {
    val isDark by LocalThemeIsDark.current
    val deps = LocalAppDependencies.current
    val manager = deps.manager
    val device by manager.ecl.uiDevice.collectAsState()
    var expanded by remember { mutableStateOf(false) }

    val onboarding = LocalSimpleOnboarding.current
    // Во время обучения раскрываем блок, когда текущий шаг указывает на расширенную конфигурацию
    LaunchedEffect(onboarding?.isActive, onboarding?.stepIndex) {
        val ob = onboarding ?: return@LaunchedEffect
        if (
            ob.isActive &&
            ob.currentStep.target == SimpleOnboardingTarget.DeviceAdvancedConfig
        ) {
            // The effect only ever opens the block and never collapses it. It reruns whenever the
            // active flag or the step index changes.
            expanded = true
        }
    }

    // The onboarding effect is already registered before this early return.
    val d = device ?: return
    // This is true when no live device is attached but an offline device is loaded, for example
    // one opened from a file.
    val fromFile = manager.device == null && manager.ecl.offlineDevice.value != null

    ExpandableSection(
        title = t(TrKey.SIMPLE_SECTION_ADVANCED),
        expanded = expanded,
        onToggle = { expanded = !expanded },
        modifier = modifier,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (!fromFile) {
                SimpleLiveOnlineControls()
            }
            if (d.supportsLegacyHazardExid()) {
                DeviceHazardCard(d, isDark)
            }
            DeviceConfigCard(d, isDark)
        }
    }
}
