/*
 * Builds the simple-mode workspace as one scrolling list: three numbered steps (connect a device,
 * data, chart), two reserved sections, and a button that switches to pro mode. The app manager
 * comes from `LocalAppDependencies`; its data flow decides whether the chart step shows the real
 * chart or a placeholder. One `listState` is shared by the `LazyColumn` and an onboarding effect,
 * which scrolls the list to the current step's item. Blocks tagged with `simpleOnboardingTarget`
 * are what the onboarding steps point at. The device step picks its cards from the collected
 * `uiDevice` and from whether the loaded device comes from an offline file.
 */
package com.garvimex.ui.simple

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.LocalAppDependencies
import com.garvimex.MainScreensRetained
import com.garvimex.TrKey
import com.garvimex.common.UiMode
import com.garvimex.common.UiModePrefs
import com.garvimex.device.ui.DeviceInfoCard
import com.garvimex.device.ui.DeviceNoDeviceCard
import com.garvimex.device.ui.DeviceTimeSyncCard
import com.garvimex.t
import com.garvimex.theme.AppCard
import com.garvimex.theme.LocalThemeIsDark
import kotlinx.coroutines.delay

/**
 * Рабочий экран простого режима: шаги подключения, данных и графика.
 */
@Composable
fun SimpleWorkspaceScreen(
    retained: MainScreensRetained,
    onSwitchToPro: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val isDark = LocalThemeIsDark.current.value
    val manager = LocalAppDependencies.current.manager
    val data by manager.dataFlow.collectAsState()
    // Null data and data without loaded measurements both give false, because `?.` turns a missing
    // value into null and `== true` maps null to false.
    val hasLoadedChartData = data?.hasAnyLoadedMeasurements() == true

    // Both effects take the retained state and are called before the list, so they do not depend
    // on which items are scrolled into view.
    SimpleUsbAutoDownloadEffect(retained)
    SimpleDeviceSwitchEffect(retained)

    // This state is created outside the `LazyColumn` so the onboarding effect can drive the same
    // scroll position the list uses.
    val listState = rememberLazyListState()
    val onboarding = LocalSimpleOnboarding.current

    // Auto-scroll to the current onboarding step's target. `scrollToItemIndex`
    // overrides the default per-target mapping.
    LaunchedEffect(onboarding?.isActive(), onboarding?.stepIndex) {
        // The keys restart this effect whenever the active flag or the step index changes; with no
        // onboarding controller in the composition, nothing happens.
        val ctrl = onboarding ?: return@LaunchedEffect
        if (!ctrl.isActive()) return@LaunchedEffect
        // An explicit `scrollToItemIndex` wins; otherwise only the two top-bar targets map to item
        // 0, and any other target returns without scrolling. For example, a step targeting `Chart`
        // with no override leaves the list where it is, while `TopBarSettings` scrolls to the
        // connect step.
        val targetItemIdx = ctrl.currentStep.scrollToItemIndex ?: when (ctrl.currentStep.target) {
            SimpleOnboardingTarget.TopBarEcl, SimpleOnboardingTarget.TopBarSettings -> 0
            else -> return@LaunchedEffect
        }
        // This call suspends until the animation ends; if a key changes first, the effect is
        // cancelled and restarted with the new step.
        listState.animateScrollToItem(targetItemIdx)
        // Short pause to let the scroll settle.
        delay(300)
    }

    SimpleModeWidthBox(modifier.fillMaxSize()) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The preview height comes from the space this box is given, so the chart scales with
            // the screen height.
            val chartHeight = SimpleLayout.chartPreviewHeight(maxHeight)

            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(
                        horizontal = SimpleLayout.outerPaddingH,
                        vertical = SimpleLayout.outerPaddingV,
                    ),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(SimpleLayout.sectionSpacing),
            ) {
                // Item indices matter for `scrollToItemIndex`: 0 connect, 1 data, 2 chart, 3 and 4
                // reserved sections, 5 the pro button. Adding or reordering items shifts these
                // numbers.
                item {
                    SimpleWorkflowStepHeader(
                        number = 1,
                        title = t(TrKey.SIMPLE_STEP_CONNECT_TITLE),
                        hint = t(TrKey.SIMPLE_STEP_CONNECT_HINT),
                    )
                    Spacer(Modifier.height(8.dp))
                    SimpleDeviceStepContent()
                }

                item {
                    SimpleWorkflowStepHeader(
                        number = 2,
                        title = t(TrKey.SIMPLE_STEP_DATA_TITLE),
                        hint = t(TrKey.SIMPLE_STEP_DATA_HINT),
                    )
                    Spacer(Modifier.height(8.dp))
                    AppCard(isDark, Modifier.fillMaxWidth()) {
                        SimpleDataSection(retained.data)
                    }
                }

                item {
                    SimpleWorkflowStepHeader(
                        number = 3,
                        title = t(TrKey.SIMPLE_STEP_CHART_TITLE),
                        hint = t(TrKey.SIMPLE_STEP_CHART_HINT),
                    )
                    Spacer(Modifier.height(8.dp))
                    // Один onboarding-таргет на весь блок чарта, что бы в нём ни показывалось.
                    Box(Modifier.simpleOnboardingTarget(SimpleOnboardingTarget.Chart)) {
                        // Both branches get the same `chartHeight`, so the block has the same
                        // height before and after data loads.
                        if (hasLoadedChartData) {
                            SimpleChartSection(
                                retained = retained.chart,
                                previewHeight = chartHeight,
                            )
                        } else {
                            SimpleChartPlaceholder(
                                height = chartHeight,
                            )
                        }
                    }
                }

                item { SimpleReservedSection(t(TrKey.SIMPLE_RESERVED_SCALE_CH)) }

                item { SimpleReservedSection(t(TrKey.SIMPLE_RESERVED_ALARMS)) }

                item {
                    // The pro mode is saved to preferences before the callback runs, so the choice
                    // is kept even if the callback leaves this screen at once.
                    TextButton(
                        onClick = {
                            UiModePrefs.setMode(UiMode.PRO)
                            onSwitchToPro()
                        },
                        modifier = Modifier
                            .wrapContentWidth(Alignment.Start)
                            .simpleOnboardingTarget(SimpleOnboardingTarget.SwitchToPro),
                    ) {
                        Text(t(TrKey.SIMPLE_SWITCH_TO_PRO))
                    }
                }
            }
        }
    }
}

/**
 * Shows a placeholder card when there is no device; otherwise it shows the device info, time sync
 * only for a live device, and the live readings card.
 */
@Composable
private fun SimpleDeviceStepContent() {
    val manager = LocalAppDependencies.current.manager
    val uiDevice by manager.ecl.uiDevice.collectAsState()
    val isDark = LocalThemeIsDark.current.value

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Copying the delegated value into a local lets the compiler smart-cast it to non-null in
        // the else branch.
        val dev = uiDevice
        if (dev == null) {
            Box(Modifier.simpleOnboardingTarget(SimpleOnboardingTarget.DeviceCard)) {
                DeviceNoDeviceCard(isDark)
            }
        } else {
            // True when there is no connected device but an offline device is loaded. In that case
            // the info card is marked as not live and the time sync card is hidden.
            val offlineFile = manager.device == null && manager.ecl.offlineDevice.value != null
            Box(Modifier.simpleOnboardingTarget(SimpleOnboardingTarget.DeviceCard)) {
                DeviceInfoCard(dev, isDark, isLive = !offlineFile)
            }
            if (!offlineFile) {
                Box(Modifier.simpleOnboardingTarget(SimpleOnboardingTarget.TimeSync)) {
                    DeviceTimeSyncCard(isDark)
                }
            }
            AppCard(
                isDark,
                Modifier
                    .fillMaxWidth()
                    .simpleOnboardingTarget(SimpleOnboardingTarget.LiveReadings),
            ) {
                val liveManager = LocalAppDependencies.current.manager
                Column {
                    // `connected` is read as a plain value at composition time and passed down
                    // with the manager's readings.
                    KDeviceSvcSection.Readings(
                        readings = liveManager.readings,
                        connected = liveManager.ecl.connected.value,
                    )
                }
            }
        }
    }
}
