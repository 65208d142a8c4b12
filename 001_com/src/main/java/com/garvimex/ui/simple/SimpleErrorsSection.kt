package com.garvimex.ui.simple

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Extended device block (item 4 of the list, where the onboarding step
 * [SimpleOnboardingTarget.DeviceAdvancedConfig] scrolls to): violation thresholds and logger configuration.
 * Draws nothing while there is no device.
 */
@Composable
fun SimpleErrorsSection(modifier: Modifier = Modifier) {
    SimpleAdvancedDeviceSection(
        modifier = modifier.simpleOnboardingTarget(SimpleOnboardingTarget.DeviceAdvancedConfig),
    )
}
