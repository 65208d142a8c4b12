package com.garvimex.ui.simple

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Расширенный блок прибора (пункт 4 списка, куда прокручивает шаг обучения
 * [SimpleOnboardingTarget.DeviceAdvancedConfig]): пороги нарушений и конфигурация логгера.
 * Пока прибора нет, блок ничего не рисует.
 */
@Composable
fun SimpleErrorsSection(modifier: Modifier = Modifier) {
    SimpleAdvancedDeviceSection(
        modifier = modifier.simpleOnboardingTarget(SimpleOnboardingTarget.DeviceAdvancedConfig),
    )
}
