/*
 * Wraps Compose state holders in small accessors that only read or assign their value. It also
 * stores an export message and shows it as a toast, and fills the settings side rail with a chart
 * panel. In that panel, closing reports false through the open-change callback, and the chevron
 * angle is taken from state at each composition. The accessors do no checking or copying; each
 * returns or sets the holder's current value directly.
 */
package com.garvimex

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Dp
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.LoadingProgress
import com.garvimex.theme.ActionToastController

// Small helpers that read and write Compose state holders used by the charts screen,
// a function that applies an export message to its state and shows a toast,
// and the content of the side rail that holds the chart settings panel.

private fun State<Boolean>.readCancellable(): Boolean = value

internal fun State<Boolean>.readIsLoading(): Boolean = value

private fun State<LoadingProgress>.readLoadingProg(): LoadingProgress = value

internal fun State<List<SessionInfo>>.readAvailableSessions(): List<SessionInfo> = value

internal fun State<DeviceData?>.readData(): DeviceData? = value

private fun State<Boolean>.readTrainingDemoActive(): Boolean = value

private fun State<Long>.readDisplayUnitsEpoch(): Long = value

private fun MutableIntState.readChartColorRev(): Int = intValue

private fun MutableState<ChartState.LayoutMode>.readChartLayoutModePrev(): ChartState.LayoutMode = value

private fun MutableState<ChartState.LayoutMode>.writeChartLayoutModePrevValue(mode: ChartState.LayoutMode) {
    value = mode
}

internal fun MutableState<LayoutCoordinates?>.readChartLayoutCoords(): LayoutCoordinates? = value

private fun MutableState<LayoutCoordinates?>.writeChartLayoutCoords(coordinates: LayoutCoordinates?) {
    value = coordinates
}

private fun MutableState<String?>.readExportResult(): String? = value

private fun MutableState<String?>.writeExportResult(value: String?) {
    this.value = value
}

/**
 * The raw message is stored first, even when it is null or blank. The toast uses a trimmed copy,
 * with null turned into an empty string, so null, "" or "   " are saved but show nothing. " Saved
 * " is saved as is and shown as "Saved".
 */
internal fun MutableState<String?>.setExportResult(msg: String?) {
    writeExportResult(msg)
    val text = msg?.trim().orEmpty()
    if (text.isNotEmpty()) ActionToastController.show(text)
}

// ─── Боковая панель настроек графика ──────────────────────────────────────────

@Composable
internal fun AnimatedVisibilityScope.ChartSettingsSideRailContent(
    chartState: ChartState,
    isDark: Boolean,
    onOpenChange: (Boolean) -> Unit,
    chevronRotation: androidx.compose.runtime.State<Float>,
) {
    // The close lambda is remembered with onOpenChange as its key, so the panel gets the same
    // instance across recompositions until the callback changes. It always reports false.
    ChartSettingsPanel(
        chartState = chartState,
        modifier = Modifier.fillMaxSize(),
        isDark = isDark,
        onClose = remember(onOpenChange) { { onOpenChange(false) } },
        chevronRotation = chevronRotation.readChevronRotation(),
    )
}

private fun androidx.compose.runtime.State<Dp>.readRailWidth(): Dp = value

/**
 * When a composable calls this, as the side rail content does, reading the value subscribes that
 * composable, so it recomposes whenever the rotation changes.
 */
private fun androidx.compose.runtime.State<Float>.readChevronRotation(): Float = value
