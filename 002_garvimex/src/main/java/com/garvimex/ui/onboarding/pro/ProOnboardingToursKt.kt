/*
 * Maps app screens to their sidebar tour targets and chooses a coachmark placement for each
 * target. The controller passes proPlacementForTarget to its delegate as the placement rule.
 */
@file:JvmName("ProOnboardingToursKt")

package com.garvimex.ui.onboarding.pro

import com.garvimex.Screen
import com.garvimex.ui.onboarding.CoachmarkPlacement

/**
 * Only the eight listed screens have a sidebar target; any other Screen yields null.
 */
fun Screen.proSidebarTarget(): ProOnboardingTarget? = when (this) {
    Screen.Device -> ProOnboardingTarget.SidebarDevice
    Screen.Online -> ProOnboardingTarget.SidebarOnline
    Screen.Data -> ProOnboardingTarget.SidebarData
    Screen.Chart -> ProOnboardingTarget.SidebarChart
    Screen.Report -> ProOnboardingTarget.SidebarReport
    Screen.Audit -> ProOnboardingTarget.SidebarAudit
    Screen.Instruction -> ProOnboardingTarget.SidebarInstruction
    Screen.Settings -> ProOnboardingTarget.SidebarSettings
    else -> null
}

/**
 * Sidebar items prefer the left side, and the top bar device, the demo banner and the chart
 * toolbar and actions prefer below. For example, SidebarData gives PreferLeft, while
 * TopBarUsbSwitcher falls through to Auto.
 */
internal fun proPlacementForTarget(target: ProOnboardingTarget): CoachmarkPlacement =
    when (target) {
        ProOnboardingTarget.SidebarDevice,
        ProOnboardingTarget.SidebarOnline,
        ProOnboardingTarget.SidebarData,
        ProOnboardingTarget.SidebarChart,
        ProOnboardingTarget.SidebarReport,
        ProOnboardingTarget.SidebarAudit,
        ProOnboardingTarget.SidebarInstruction,
        ProOnboardingTarget.SidebarSettings,
        -> CoachmarkPlacement.PreferLeft

        ProOnboardingTarget.TopBarDevice,
        ProOnboardingTarget.TrainingDemoBanner,
        ProOnboardingTarget.ChartToolbar,
        ProOnboardingTarget.ChartActions,
        -> CoachmarkPlacement.PreferBelow

        else -> CoachmarkPlacement.Auto
    }
