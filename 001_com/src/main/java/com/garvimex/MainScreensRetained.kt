package com.garvimex

import androidx.compose.runtime.Stable
import com.garvimex.device.DeviceGateway

/**
 * Долгоживущее состояние экранов «Данные» и «График»: переживает уход с экрана и обратно
 * (один набор на менеджер, см. корень приложения).
 */
@Stable
class MainScreensRetained(manager: DeviceGateway) {
    val data = DataNavigationRetained(manager)
    val chart = ChartNavigationRetained()
}
