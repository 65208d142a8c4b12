/*
 * Defines the guided coachmark tours as fixed, ordered step lists, one list per ProTour. Each step
 * pairs a highlighted ProOnboardingTarget with translation keys for its title and body, and can
 * name a Screen in navigateTo. Callers get a tour's steps through stepsFor, which picks the list
 * and removes the SettingsUiMode step when UiModePrefs reports the simple mode as not
 * user-visible. tourForScreen maps a screen to its section tour, so a caller can go from the
 * current screen to the matching step list.
 */
package com.garvimex.ui.onboarding.pro

import com.garvimex.Screen
import com.garvimex.TrKey
import com.garvimex.common.UiModePrefs

/**
 * Holds all tour content as immutable lists created once when the object is first used; stepsFor
 * and tourForScreen read these lists and never change them, so nothing here is shared mutable
 * state.
 */
object ProOnboardingTours {

    /**
     * Broad tour of 22 steps that goes through the sections in sidebar order: Device, Online,
     * Data, Chart, Report, Audit, Settings. Each section starts at its sidebar entry and then
     * moves to that screen's panels. Only the first step (TopBarDevice) leaves navigateTo unset.
     * The last step targets SettingsUiMode, so stepsFor drops it when simple mode is hidden, and
     * the tour then ends on SidebarSettings after 21 steps.
     */
    val overviewSteps: List<ProCoachmarkStep> = listOf(
        ProCoachmarkStep(
            target = ProOnboardingTarget.TopBarDevice,
            titleKey = TrKey.PRO_ONB_TOPBAR_TITLE,
            bodyKey = TrKey.PRO_ONB_TOPBAR_BODY,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.SidebarDevice,
            titleKey = TrKey.PRO_ONB_SIDEBAR_DEVICE_TITLE,
            bodyKey = TrKey.PRO_ONB_SIDEBAR_DEVICE_BODY,
            navigateTo = Screen.Device,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.DeviceInfo,
            titleKey = TrKey.PRO_ONB_DEVICE_INFO_TITLE,
            bodyKey = TrKey.PRO_ONB_DEVICE_INFO_BODY,
            navigateTo = Screen.Device,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.DeviceTimeSync,
            titleKey = TrKey.PRO_ONB_DEVICE_TIME_TITLE,
            bodyKey = TrKey.PRO_ONB_DEVICE_TIME_BODY,
            navigateTo = Screen.Device,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.DeviceConfig,
            titleKey = TrKey.PRO_ONB_DEVICE_CONFIG_TITLE,
            bodyKey = TrKey.PRO_ONB_DEVICE_CONFIG_BODY,
            navigateTo = Screen.Device,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.SidebarOnline,
            titleKey = TrKey.PRO_ONB_SIDEBAR_ONLINE_TITLE,
            bodyKey = TrKey.PRO_ONB_SIDEBAR_ONLINE_BODY,
            navigateTo = Screen.Online,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.OnlineControls,
            titleKey = TrKey.PRO_ONB_ONLINE_CONTROLS_TITLE,
            bodyKey = TrKey.PRO_ONB_ONLINE_CONTROLS_BODY,
            navigateTo = Screen.Online,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.OnlineLiveTiles,
            titleKey = TrKey.PRO_ONB_ONLINE_LIVE_TITLE,
            bodyKey = TrKey.PRO_ONB_ONLINE_LIVE_BODY,
            navigateTo = Screen.Online,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.OnlineTable,
            titleKey = TrKey.PRO_ONB_ONLINE_TABLE_TITLE,
            bodyKey = TrKey.PRO_ONB_ONLINE_TABLE_BODY,
            navigateTo = Screen.Online,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.SidebarData,
            titleKey = TrKey.PRO_ONB_SIDEBAR_DATA_TITLE,
            bodyKey = TrKey.PRO_ONB_SIDEBAR_DATA_BODY,
            navigateTo = Screen.Data,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.DataActions,
            titleKey = TrKey.PRO_ONB_DATA_ACTIONS_TITLE,
            bodyKey = TrKey.PRO_ONB_DATA_ACTIONS_BODY,
            navigateTo = Screen.Data,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.DataTable,
            titleKey = TrKey.PRO_ONB_DATA_TABLE_TITLE,
            bodyKey = TrKey.PRO_ONB_DATA_TABLE_BODY,
            navigateTo = Screen.Data,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.SidebarChart,
            titleKey = TrKey.PRO_ONB_SIDEBAR_CHART_TITLE,
            bodyKey = TrKey.PRO_ONB_SIDEBAR_CHART_BODY,
            navigateTo = Screen.Chart,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.ChartPlot,
            titleKey = TrKey.PRO_ONB_CHART_PLOT_TITLE,
            bodyKey = TrKey.PRO_ONB_CHART_PLOT_BODY,
            navigateTo = Screen.Chart,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.ChartChannels,
            titleKey = TrKey.PRO_ONB_CHART_CHANNELS_TITLE,
            bodyKey = TrKey.PRO_ONB_CHART_CHANNELS_BODY,
            navigateTo = Screen.Chart,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.SidebarReport,
            titleKey = TrKey.PRO_ONB_SIDEBAR_REPORT_TITLE,
            bodyKey = TrKey.PRO_ONB_SIDEBAR_REPORT_BODY,
            navigateTo = Screen.Report,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.ReportSettings,
            titleKey = TrKey.PRO_ONB_REPORT_SETTINGS_TITLE,
            bodyKey = TrKey.PRO_ONB_REPORT_SETTINGS_BODY,
            navigateTo = Screen.Report,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.ReportPreview,
            titleKey = TrKey.PRO_ONB_REPORT_PREVIEW_TITLE,
            bodyKey = TrKey.PRO_ONB_REPORT_PREVIEW_BODY,
            navigateTo = Screen.Report,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.SidebarAudit,
            titleKey = TrKey.PRO_ONB_SIDEBAR_AUDIT_TITLE,
            bodyKey = TrKey.PRO_ONB_SIDEBAR_AUDIT_BODY,
            navigateTo = Screen.Audit,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.AuditLog,
            titleKey = TrKey.PRO_ONB_AUDIT_LOG_TITLE,
            bodyKey = TrKey.PRO_ONB_AUDIT_LOG_BODY,
            navigateTo = Screen.Audit,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.SidebarSettings,
            titleKey = TrKey.PRO_ONB_SIDEBAR_SETTINGS_TITLE,
            bodyKey = TrKey.PRO_ONB_SIDEBAR_SETTINGS_BODY,
            navigateTo = Screen.Settings,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.SettingsUiMode,
            titleKey = TrKey.PRO_ONB_SETTINGS_UI_TITLE,
            bodyKey = TrKey.PRO_ONB_SETTINGS_UI_BODY,
            navigateTo = Screen.Settings,
        ),
    )

    /**
     * Short tour of 10 steps that covers only the top bar and every sidebar entry, with no panels
     * inside the screens. Both top-bar steps (TopBarDevice and TopBarUsbSwitcher) leave navigateTo
     * unset. The sidebar steps each set navigateTo to their own screen, and only this tour reaches
     * Screen.Instruction. There is no SettingsUiMode step, so the filter in stepsFor always
     * returns all 10.
     */
    val navigationSteps: List<ProCoachmarkStep> = listOf(
        ProCoachmarkStep(
            target = ProOnboardingTarget.TopBarDevice,
            titleKey = TrKey.PRO_ONB_TOPBAR_TITLE,
            bodyKey = TrKey.PRO_ONB_TOPBAR_BODY,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.TopBarUsbSwitcher,
            titleKey = TrKey.PRO_ONB_USB_SWITCH_TITLE,
            bodyKey = TrKey.PRO_ONB_USB_SWITCH_BODY,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.SidebarDevice,
            titleKey = TrKey.PRO_ONB_SIDEBAR_DEVICE_TITLE,
            bodyKey = TrKey.PRO_ONB_SIDEBAR_DEVICE_BODY,
            navigateTo = Screen.Device,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.SidebarOnline,
            titleKey = TrKey.PRO_ONB_SIDEBAR_ONLINE_TITLE,
            bodyKey = TrKey.PRO_ONB_SIDEBAR_ONLINE_BODY,
            navigateTo = Screen.Online,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.SidebarData,
            titleKey = TrKey.PRO_ONB_SIDEBAR_DATA_TITLE,
            bodyKey = TrKey.PRO_ONB_SIDEBAR_DATA_BODY,
            navigateTo = Screen.Data,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.SidebarChart,
            titleKey = TrKey.PRO_ONB_SIDEBAR_CHART_TITLE,
            bodyKey = TrKey.PRO_ONB_SIDEBAR_CHART_BODY,
            navigateTo = Screen.Chart,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.SidebarReport,
            titleKey = TrKey.PRO_ONB_SIDEBAR_REPORT_TITLE,
            bodyKey = TrKey.PRO_ONB_SIDEBAR_REPORT_BODY,
            navigateTo = Screen.Report,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.SidebarAudit,
            titleKey = TrKey.PRO_ONB_SIDEBAR_AUDIT_TITLE,
            bodyKey = TrKey.PRO_ONB_SIDEBAR_AUDIT_BODY,
            navigateTo = Screen.Audit,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.SidebarInstruction,
            titleKey = TrKey.PRO_ONB_SIDEBAR_INSTRUCTION_TITLE,
            bodyKey = TrKey.PRO_ONB_SIDEBAR_INSTRUCTION_BODY,
            navigateTo = Screen.Instruction,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.SidebarSettings,
            titleKey = TrKey.PRO_ONB_SIDEBAR_SETTINGS_TITLE,
            bodyKey = TrKey.PRO_ONB_SIDEBAR_SETTINGS_BODY,
            navigateTo = Screen.Settings,
        ),
    )

    /**
     * Device section tour of 6 steps, returned by stepsFor for ProTour.Device, which tourForScreen
     * gives for Screen.Device. Like the other section tours except settings, it opens on
     * TrainingDemoBanner with navigateTo unset. The sidebar step then uses the SECT intro keys
     * instead of the overview's sidebar keys. TopBarDevice reuses the overview's texts but here
     * sets navigateTo to Screen.Device.
     */
    val deviceSteps: List<ProCoachmarkStep> = listOf(
        ProCoachmarkStep(
            target = ProOnboardingTarget.TrainingDemoBanner,
            titleKey = TrKey.PRO_ONB_DEMO_BANNER_TITLE,
            bodyKey = TrKey.PRO_ONB_DEMO_BANNER_BODY,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.SidebarDevice,
            titleKey = TrKey.PRO_ONB_SECT_DEVICE_INTRO_TITLE,
            bodyKey = TrKey.PRO_ONB_SECT_DEVICE_INTRO_BODY,
            navigateTo = Screen.Device,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.TopBarDevice,
            titleKey = TrKey.PRO_ONB_TOPBAR_TITLE,
            bodyKey = TrKey.PRO_ONB_TOPBAR_BODY,
            navigateTo = Screen.Device,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.DeviceInfo,
            titleKey = TrKey.PRO_ONB_DEVICE_INFO_TITLE,
            bodyKey = TrKey.PRO_ONB_DEVICE_INFO_BODY,
            navigateTo = Screen.Device,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.DeviceTimeSync,
            titleKey = TrKey.PRO_ONB_DEVICE_TIME_TITLE,
            bodyKey = TrKey.PRO_ONB_DEVICE_TIME_BODY,
            navigateTo = Screen.Device,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.DeviceConfig,
            titleKey = TrKey.PRO_ONB_DEVICE_CONFIG_TITLE,
            bodyKey = TrKey.PRO_ONB_DEVICE_CONFIG_BODY,
            navigateTo = Screen.Device,
        ),
    )

    /**
     * Online section tour of 6 steps, opening on the demo banner and the Online intro. It points
     * at the same TopBarDevice target as the device tour but uses the ONLINE_TOPBAR keys, so the
     * same element gets different text depending on the tour. After that it covers controls, live
     * tiles and the table, all on Screen.Online.
     */
    val onlineSteps: List<ProCoachmarkStep> = listOf(
        ProCoachmarkStep(
            target = ProOnboardingTarget.TrainingDemoBanner,
            titleKey = TrKey.PRO_ONB_DEMO_BANNER_TITLE,
            bodyKey = TrKey.PRO_ONB_DEMO_BANNER_BODY,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.SidebarOnline,
            titleKey = TrKey.PRO_ONB_SECT_ONLINE_INTRO_TITLE,
            bodyKey = TrKey.PRO_ONB_SECT_ONLINE_INTRO_BODY,
            navigateTo = Screen.Online,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.TopBarDevice,
            titleKey = TrKey.PRO_ONB_ONLINE_TOPBAR_TITLE,
            bodyKey = TrKey.PRO_ONB_ONLINE_TOPBAR_BODY,
            navigateTo = Screen.Online,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.OnlineControls,
            titleKey = TrKey.PRO_ONB_ONLINE_CONTROLS_TITLE,
            bodyKey = TrKey.PRO_ONB_ONLINE_CONTROLS_BODY,
            navigateTo = Screen.Online,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.OnlineLiveTiles,
            titleKey = TrKey.PRO_ONB_ONLINE_LIVE_TITLE,
            bodyKey = TrKey.PRO_ONB_ONLINE_LIVE_BODY,
            navigateTo = Screen.Online,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.OnlineTable,
            titleKey = TrKey.PRO_ONB_ONLINE_TABLE_TITLE,
            bodyKey = TrKey.PRO_ONB_ONLINE_TABLE_BODY,
            navigateTo = Screen.Online,
        ),
    )

    /**
     * Data section tour of 5 steps. Next to the targets it shares with the overview (DataActions,
     * DataTable), it adds DataSessions, which the overview and navigation tours do not show.
     */
    val dataSteps: List<ProCoachmarkStep> = listOf(
        ProCoachmarkStep(
            target = ProOnboardingTarget.TrainingDemoBanner,
            titleKey = TrKey.PRO_ONB_DEMO_BANNER_TITLE,
            bodyKey = TrKey.PRO_ONB_DEMO_BANNER_BODY,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.SidebarData,
            titleKey = TrKey.PRO_ONB_SECT_DATA_INTRO_TITLE,
            bodyKey = TrKey.PRO_ONB_SECT_DATA_INTRO_BODY,
            navigateTo = Screen.Data,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.DataSessions,
            titleKey = TrKey.PRO_ONB_DATA_SESSIONS_TITLE,
            bodyKey = TrKey.PRO_ONB_DATA_SESSIONS_BODY,
            navigateTo = Screen.Data,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.DataActions,
            titleKey = TrKey.PRO_ONB_DATA_ACTIONS_TITLE,
            bodyKey = TrKey.PRO_ONB_DATA_ACTIONS_BODY,
            navigateTo = Screen.Data,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.DataTable,
            titleKey = TrKey.PRO_ONB_DATA_TABLE_TITLE,
            bodyKey = TrKey.PRO_ONB_DATA_TABLE_BODY,
            navigateTo = Screen.Data,
        ),
    )

    /**
     * Chart section tour of 7 steps, the longest section tour together with settings. Between the
     * intro and the plot it adds ChartSessionSelect, ChartToolbar and ChartActions, which appear
     * only here. It then ends on the same ChartPlot and ChartChannels steps the overview uses.
     */
    val chartSteps: List<ProCoachmarkStep> = listOf(
        ProCoachmarkStep(
            target = ProOnboardingTarget.TrainingDemoBanner,
            titleKey = TrKey.PRO_ONB_DEMO_BANNER_TITLE,
            bodyKey = TrKey.PRO_ONB_DEMO_BANNER_BODY,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.SidebarChart,
            titleKey = TrKey.PRO_ONB_SECT_CHART_INTRO_TITLE,
            bodyKey = TrKey.PRO_ONB_SECT_CHART_INTRO_BODY,
            navigateTo = Screen.Chart,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.ChartSessionSelect,
            titleKey = TrKey.PRO_ONB_CHART_SESSIONS_TITLE,
            bodyKey = TrKey.PRO_ONB_CHART_SESSIONS_BODY,
            navigateTo = Screen.Chart,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.ChartToolbar,
            titleKey = TrKey.PRO_ONB_CHART_TOOLBAR_TITLE,
            bodyKey = TrKey.PRO_ONB_CHART_TOOLBAR_BODY,
            navigateTo = Screen.Chart,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.ChartActions,
            titleKey = TrKey.PRO_ONB_CHART_ACTIONS_TITLE,
            bodyKey = TrKey.PRO_ONB_CHART_ACTIONS_BODY,
            navigateTo = Screen.Chart,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.ChartPlot,
            titleKey = TrKey.PRO_ONB_CHART_PLOT_TITLE,
            bodyKey = TrKey.PRO_ONB_CHART_PLOT_BODY,
            navigateTo = Screen.Chart,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.ChartChannels,
            titleKey = TrKey.PRO_ONB_CHART_CHANNELS_TITLE,
            bodyKey = TrKey.PRO_ONB_CHART_CHANNELS_BODY,
            navigateTo = Screen.Chart,
        ),
    )

    /**
     * Report section tour of 5 steps. It places ReportGenerate, found only in this tour, between
     * the settings and preview steps that it shares with the overview.
     */
    val reportSteps: List<ProCoachmarkStep> = listOf(
        ProCoachmarkStep(
            target = ProOnboardingTarget.TrainingDemoBanner,
            titleKey = TrKey.PRO_ONB_DEMO_BANNER_TITLE,
            bodyKey = TrKey.PRO_ONB_DEMO_BANNER_BODY,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.SidebarReport,
            titleKey = TrKey.PRO_ONB_SECT_REPORT_INTRO_TITLE,
            bodyKey = TrKey.PRO_ONB_SECT_REPORT_INTRO_BODY,
            navigateTo = Screen.Report,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.ReportSettings,
            titleKey = TrKey.PRO_ONB_REPORT_SETTINGS_TITLE,
            bodyKey = TrKey.PRO_ONB_REPORT_SETTINGS_BODY,
            navigateTo = Screen.Report,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.ReportGenerate,
            titleKey = TrKey.PRO_ONB_REPORT_GENERATE_TITLE,
            bodyKey = TrKey.PRO_ONB_REPORT_GENERATE_BODY,
            navigateTo = Screen.Report,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.ReportPreview,
            titleKey = TrKey.PRO_ONB_REPORT_PREVIEW_TITLE,
            bodyKey = TrKey.PRO_ONB_REPORT_PREVIEW_BODY,
            navigateTo = Screen.Report,
        ),
    )

    /**
     * Audit section tour of 4 steps, the shortest. It adds AuditToolbar before the AuditLog step
     * that it shares with the overview.
     */
    val auditSteps: List<ProCoachmarkStep> = listOf(
        ProCoachmarkStep(
            target = ProOnboardingTarget.TrainingDemoBanner,
            titleKey = TrKey.PRO_ONB_DEMO_BANNER_TITLE,
            bodyKey = TrKey.PRO_ONB_DEMO_BANNER_BODY,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.SidebarAudit,
            titleKey = TrKey.PRO_ONB_SECT_AUDIT_INTRO_TITLE,
            bodyKey = TrKey.PRO_ONB_SECT_AUDIT_INTRO_BODY,
            navigateTo = Screen.Audit,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.AuditToolbar,
            titleKey = TrKey.PRO_ONB_AUDIT_TOOLBAR_TITLE,
            bodyKey = TrKey.PRO_ONB_AUDIT_TOOLBAR_BODY,
            navigateTo = Screen.Audit,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.AuditLog,
            titleKey = TrKey.PRO_ONB_AUDIT_LOG_TITLE,
            bodyKey = TrKey.PRO_ONB_AUDIT_LOG_BODY,
            navigateTo = Screen.Audit,
        ),
    )

    /**
     * Settings section tour of 7 steps and the only section tour without the TrainingDemoBanner
     * step, so it opens directly on the Settings intro. SettingsUiMode is its second step. When
     * stepsFor removes it, the intro is followed by SettingsAppearance and the tour has 6 steps.
     */
    val settingsSteps: List<ProCoachmarkStep> = listOf(
        ProCoachmarkStep(
            target = ProOnboardingTarget.SidebarSettings,
            titleKey = TrKey.PRO_ONB_SECT_SETTINGS_INTRO_TITLE,
            bodyKey = TrKey.PRO_ONB_SECT_SETTINGS_INTRO_BODY,
            navigateTo = Screen.Settings,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.SettingsUiMode,
            titleKey = TrKey.PRO_ONB_SETTINGS_UI_TITLE,
            bodyKey = TrKey.PRO_ONB_SETTINGS_UI_BODY,
            navigateTo = Screen.Settings,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.SettingsAppearance,
            titleKey = TrKey.PRO_ONB_SETTINGS_THEME_TITLE,
            bodyKey = TrKey.PRO_ONB_SETTINGS_THEME_BODY,
            navigateTo = Screen.Settings,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.SettingsUnits,
            titleKey = TrKey.PRO_ONB_SETTINGS_UNITS_TITLE,
            bodyKey = TrKey.PRO_ONB_SETTINGS_UNITS_BODY,
            navigateTo = Screen.Settings,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.SettingsLanguage,
            titleKey = TrKey.PRO_ONB_SETTINGS_LANG_TITLE,
            bodyKey = TrKey.PRO_ONB_SETTINGS_LANG_BODY,
            navigateTo = Screen.Settings,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.SettingsDateFormat,
            titleKey = TrKey.PRO_ONB_SETTINGS_DATE_TITLE,
            bodyKey = TrKey.PRO_ONB_SETTINGS_DATE_BODY,
            navigateTo = Screen.Settings,
        ),
        ProCoachmarkStep(
            target = ProOnboardingTarget.SettingsDiagnostics,
            titleKey = TrKey.PRO_ONB_SETTINGS_DIAG_TITLE,
            bodyKey = TrKey.PRO_ONB_SETTINGS_DIAG_BODY,
            navigateTo = Screen.Settings,
        ),
    )

    /**
     * Returns the steps for a tour in display order, and decides on every call whether the
     * SettingsUiMode step stays. Because UiModePrefs is read at call time rather than when the
     * lists are built, two calls can return different lengths if that preference changes in
     * between. Example: stepsFor(ProTour.Settings) gives 7 steps while simple mode is user-visible
     * and 6 otherwise.
     */
    fun stepsFor(tour: ProTour): List<ProCoachmarkStep> {
        // This when is used as an expression and has no else branch, so adding a ProTour value
        // stops compilation here until that value is mapped to a list.
        val steps = when (tour) {
            ProTour.Overview -> overviewSteps
            ProTour.Navigation -> navigationSteps
            ProTour.Device -> deviceSteps
            ProTour.Online -> onlineSteps
            ProTour.Data -> dataSteps
            ProTour.Chart -> chartSteps
            ProTour.Report -> reportSteps
            ProTour.Audit -> auditSteps
            ProTour.Settings -> settingsSteps
        }
        // When simple mode is user-visible, the stored list itself is returned unchanged with no
        // copy made.
        return if (UiModePrefs.isSimpleModeUserVisible()) {
            steps
        } else {
            // filter creates a new list and keeps the order of the remaining steps. Only
            // overviewSteps and settingsSteps contain SettingsUiMode, so for every other tour the
            // result has the same steps as the stored list.
            steps.filter { it.target != ProOnboardingTarget.SettingsUiMode }
        }
    }

    /**
     * Maps a screen to its section tour. Overview and Navigation are never returned because they
     * belong to no single screen.
     */
    fun tourForScreen(screen: Screen): ProTour? = when (screen) {
        Screen.Device -> ProTour.Device
        Screen.Online -> ProTour.Online
        Screen.Data -> ProTour.Data
        Screen.Chart -> ProTour.Chart
        Screen.Report -> ProTour.Report
        Screen.Audit -> ProTour.Audit
        // Every screen not listed above, including Screen.Instruction, which navigationSteps can
        // navigate to, falls through to null, meaning that screen has no section tour.
        Screen.Settings -> ProTour.Settings
        else -> null
    }
}
