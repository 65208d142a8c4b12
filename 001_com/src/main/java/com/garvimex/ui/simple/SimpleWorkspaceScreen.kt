/*
 * Renders the simple-mode start screen as one scrolling list of three numbered steps (connect
 * device, data, chart), followed by status, errors and a button that switches to pro mode. The
 * screen collects the manager's data flow to choose between the chart and a placeholder, and it
 * starts two effects for USB auto-download and device switching. When an onboarding controller is
 * provided, a keyed effect scrolls the shared list state to the item for the current step. The
 * device step collects the ECL device state, shows either a no-device card or the device cards,
 * and hides time sync while the device is offline.
 */
package com.garvimex.ui.simple

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.LocalAppDependencies
import com.garvimex.common.UiMode
import com.garvimex.common.UiModePrefs
import com.garvimex.device.ui.DeviceInfoCard
import com.garvimex.device.ui.DeviceNoDeviceCard
import com.garvimex.device.ui.DeviceTimeSyncCard
import com.garvimex.theme.AppCard
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.t
import com.garvimex.MainScreensRetained
import com.garvimex.TrKey
import kotlinx.coroutines.delay

/**
 * Simple UI: стартовый экран развёрнут по шагам устройство → данные → график.
 * DS: карточки через [AppCard], отступы и типографика через [SimpleLayout] / [MaterialTheme].
 */
@Composable
fun SimpleWorkspaceScreen(
    retained: MainScreensRetained,
    onSwitchToPro: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val isDark = LocalThemeIsDark.current.value
    val appDeps = LocalAppDependencies.current
    val manager = appDeps.manager
    // data is null until the flow emits, and a null value also counts as having no loaded chart
    // data.
    val data by manager.dataFlow.collectAsState()
    val hasLoadedChartData = data?.hasAnyLoadedMeasurements() == true

    // Both effects are called on every composition of this screen, whatever the onboarding or data
    // state.
    SimpleUsbAutoDownloadEffect()
    SimpleDeviceSwitchEffect(retained = retained)

    // The same list state is used by the LazyColumn and by the onboarding effect, so the effect
    // can scroll the list that is on screen.
    val listState = rememberLazyListState()
    val onboarding = LocalSimpleOnboarding.current
    // These are null when no onboarding controller is provided. As effect keys, they restart the
    // scroll each time onboarding starts or stops, or the step index changes.
    val onboardingActive = onboarding?.isActive
    val onboardingIndex = onboarding?.stepIndex
    // Onboarding: scroll the list to the item of the current step
    LaunchedEffect(onboardingActive, onboardingIndex) {
        val ctrl = onboarding ?: return@LaunchedEffect
        // Because the effect also restarts when onboarding ends, a controller that is no longer
        // active must not trigger any scroll.
        if (!ctrl.isActive) return@LaunchedEffect
        // The index counts items in the order they are declared below: 0 device, 1 data, 2 chart,
        // 3 status, 4 errors, 5 switch button. For example, a step whose scrollToItemIndex is 2
        // brings the chart step into view.
        val scrollIdx = ctrl.currentStep.scrollToItemIndex
        when {
            scrollIdx != null -> {
                listState.animateScrollToItem(scrollIdx)
                // The 300 ms wait runs after the animated scroll finishes. A key change during the
                // scroll or the wait cancels the effect.
                delay(300)
            }
            // Top-bar targets have no list index, so the list returns to item 0. Steps with any
            // other target leave the scroll position as it is.
            ctrl.currentStep.target == SimpleOnboardingTarget.TopBarEcl ||
                ctrl.currentStep.target == SimpleOnboardingTarget.TopBarSettings -> {
                listState.animateScrollToItem(0)
                delay(300)
            }
            else -> return@LaunchedEffect
        }
    }

    SimpleModeWidthBox(modifier = modifier.fillMaxSize()) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The chart height comes from the height available to this box, so the preview resizes
            // with the window.
            val chartHeight = SimpleLayout.chartPreviewHeight(maxHeight)
            LazyColumn(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(horizontal = SimpleLayout.outerPaddingH, vertical = SimpleLayout.outerPaddingV),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(SimpleLayout.sectionSpacing),
            ) {
                // Reordering or inserting items here shifts the indices that onboarding steps use
                // in scrollToItemIndex.
                item {
                    SimpleWorkflowStepHeader(
                        stepIndex = 1,
                        title = t(TrKey.SIMPLE_STEP_CONNECT_TITLE),
                        hint = t(TrKey.SIMPLE_STEP_CONNECT_HINT),
                    )
                    Spacer(Modifier.height(8.dp))
                    SimpleDeviceStepContent()
                }
                item {
                    SimpleWorkflowStepHeader(
                        stepIndex = 2,
                        title = t(TrKey.SIMPLE_STEP_DATA_TITLE),
                        hint = t(TrKey.SIMPLE_STEP_DATA_HINT),
                    )
                    Spacer(Modifier.height(8.dp))
                    AppCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
                        SimpleDataSection(retained.data)
                    }
                }
                item {
                    SimpleWorkflowStepHeader(
                        stepIndex = 3,
                        title = t(TrKey.SIMPLE_STEP_CHART_TITLE),
                        hint = t(TrKey.SIMPLE_STEP_CHART_HINT),
                    )
                    Spacer(Modifier.height(8.dp))
                    // The onboarding target sits on the wrapper, so the chart and its placeholder
                    // are highlighted the same way.
                    Box(
                        Modifier.simpleOnboardingTarget(SimpleOnboardingTarget.Chart),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        if (hasLoadedChartData) {
                            SimpleChartSection(retained.chart, height = chartHeight)
                        } else {
                            SimpleChartPlaceholder(height = chartHeight)
                        }
                    }
                }
                item {
                    SimpleStatusSection()
                }
                item {
                    SimpleErrorsSection()
                }

                item {
                    TextButton(
                        onClick = {
                            UiModePrefs.setMode(UiMode.PRO)
                            onSwitchToPro()
                        },
                        modifier =
                            Modifier
                                .wrapContentWidth(Alignment.Start)
                                .simpleOnboardingTarget(SimpleOnboardingTarget.SwitchToPro),
                    ) {
                        Text(
                            text = t(TrKey.SIMPLE_SWITCH_TO_PRO),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
    }
}

@Composable
internal fun SimpleDeviceStepContent() {
    // This reads the same dependencies as the screen and is composed as the first step item.
    val appDeps = LocalAppDependencies.current
    val manager = appDeps.manager
    val uiDevice by manager.ecl.uiDevice.collectAsState()
    val isDark = LocalThemeIsDark.current.value
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val d = uiDevice
        // A null ECL UI device means nothing is shown but the no-device card, with no live
        // readings.
        if (d == null) {
            Box(
                Modifier.simpleOnboardingTarget(SimpleOnboardingTarget.DeviceCard),
                contentAlignment = Alignment.TopStart,
            ) {
                DeviceNoDeviceCard(isDark = isDark)
            }
        } else {
            // The device counts as offline only when there is no connected manager device but an
            // offline ECL device value is present. The offline value is read once, not collected.
            val isOffline = manager.device == null && manager.ecl.offlineDevice.value != null
            Box(
                Modifier.simpleOnboardingTarget(SimpleOnboardingTarget.DeviceCard),
                contentAlignment = Alignment.TopStart,
            ) {
                // The third argument is true for a connected device and false for an offline one.
                DeviceInfoCard(d, isDark, !isOffline)
            }
            if (!isOffline) {
                Box(
                    Modifier.simpleOnboardingTarget(SimpleOnboardingTarget.TimeSync),
                    contentAlignment = Alignment.TopStart,
                ) {
                    DeviceTimeSyncCard(isDark = isDark)
                }
            }
            // The live readings card is shown for both connected and offline devices.
            AppCard(
                isDark = isDark,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .simpleOnboardingTarget(SimpleOnboardingTarget.LiveReadings),
            ) {
                SimpleLiveSection()
            }
        }
    }
}
