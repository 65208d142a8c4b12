/*
 * Enumerates every UI element a pro tour can highlight. Each value keys the controller's target
 * bounds map and is assigned a tooltip placement by proPlacementForTarget.
 */
package com.garvimex.ui.onboarding.pro

enum class ProOnboardingTarget {
    TopBarDevice,
    TopBarUsbSwitcher,
    TrainingDemoBanner,
    SidebarDevice,
    SidebarOnline,
    SidebarData,
    SidebarChart,
    SidebarReport,
    SidebarAudit,
    SidebarInstruction,
    SidebarSettings,
    DeviceInfo,
    DeviceTimeSync,
    DeviceConfig,
    OnlineControls,
    OnlineLiveTiles,
    OnlineTable,
    DataSessions,
    DataActions,
    DataTable,
    ChartSessionSelect,
    ChartToolbar,
    ChartActions,
    ChartPlot,
    ChartChannels,
    ReportSettings,
    ReportGenerate,
    ReportPreview,
    AuditToolbar,
    AuditLog,
    SettingsAppearance,
    SettingsUnits,
    SettingsLanguage,
    SettingsDateFormat,
    SettingsDiagnostics,
    SettingsUiMode,
}
