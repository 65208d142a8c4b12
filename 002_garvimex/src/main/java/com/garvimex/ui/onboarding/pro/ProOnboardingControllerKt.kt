/*
 * Provides the active pro onboarding controller through composition, with null when none is
 * provided, and marks composables as pro tour targets.
 */
@file:JvmName("ProOnboardingControllerKt")

package com.garvimex.ui.onboarding.pro

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier

import com.garvimex.ui.onboarding.coachmarkTarget

val LocalProOnboarding: ProvidableCompositionLocal<ProOnboardingController?> =
    compositionLocalOf<ProOnboardingController?> { null }

fun Modifier.proOnboardingTarget(target: ProOnboardingTarget): Modifier = coachmarkTarget(target)
