package com.garvimex

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.garvimex.device.DeviceGateway

/** Зависимости экранов, которые корень приложения отдаёт через [LocalAppDependencies]. */
class AppDependencies(val manager: DeviceGateway)

/** Задаётся в корне приложения (AppRoot); без провайдера выше — ошибка. */
val LocalAppDependencies: ProvidableCompositionLocal<AppDependencies> =
    staticCompositionLocalOf { error("LocalAppDependencies is not provided") }
