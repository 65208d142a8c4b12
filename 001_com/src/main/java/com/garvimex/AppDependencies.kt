package com.garvimex

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.garvimex.device.DeviceGateway

/** Screen dependencies the app root provides through [LocalAppDependencies]. */
class AppDependencies(val manager: DeviceGateway)

/** Set in the app root (AppRoot); without a provider above it is an error. */
val LocalAppDependencies: ProvidableCompositionLocal<AppDependencies> =
    staticCompositionLocalOf { error("LocalAppDependencies is not provided") }
