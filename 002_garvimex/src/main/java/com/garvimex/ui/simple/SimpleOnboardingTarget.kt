/*
 * Lists the screen elements the simple-mode tour can point at, one per step.
 */
package com.garvimex.ui.simple

enum class SimpleOnboardingTarget {
    TopBarDevice,
    TopBarEcl,
    TopBarSettings,
    DeviceCard,
    TimeSync,
    LiveReadings,
    DownloadData,
    Chart,
    Report,
    DeviceAdvancedConfig,
    SwitchToPro,
}
