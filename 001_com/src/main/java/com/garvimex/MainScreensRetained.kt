package com.garvimex

import androidx.compose.runtime.Stable
import com.garvimex.device.DeviceGateway

/**
 * Long-lived state of the "Data" and "Chart" screens: survives leaving the screen and coming back
 * (one set per manager, see the app root).
 */
@Stable
class MainScreensRetained(manager: DeviceGateway) {
    val data = DataNavigationRetained(manager)
    val chart = ChartNavigationRetained()
}
