/*
 * Builds the Charts screen from the manager's flows: loading state, progress, the session catalog,
 * the loaded device data and the demo flag. Loaded data is extended with optional derived humidity
 * channels and paired with per-channel settings. The pair is turned into a ChartState through
 * chartRetained, which also keeps picker, settings panel and split-view state. Effects keep that
 * ChartState in step with display preferences, persisted colours and the hazard thresholds.
 * Composition then picks one branch: a loading card, a "no measurements" card, the chart with its
 * settings rail, or a "no data" card that opens the session picker.
 */
package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.common.ChartDisplayPrefs
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.device.data.effectiveSeriesLength
import com.garvimex.reports.detectDerivedHygroConfig
import com.garvimex.theme.AppCard
import com.garvimex.theme.ChartChannelColors
import com.garvimex.theme.DS
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.Radius
import com.garvimex.ui.onboarding.pro.ProOnboardingTarget
import com.garvimex.ui.onboarding.pro.proOnboardingTarget
import com.garvimex.ui.sessions.SessionPickerDialog
import com.garvimex.ui.sessions.SessionPickerFooterStyle
import com.garvimex.ui.sessions.sessionPickerRowLabelsLoc
import com.garvimex.ui.sessions.sessionPickerSubtitleLoc
import com.garvimex.ui.shell.LoadingProgressCard
import com.garvimex.ui.shell.cancelSessionsLoadWithToast

/**
 * Reads everything it needs from LocalAppDependencies. chartRetained supplies the picker
 * visibility and selection list, the settings panel flag, the split flags, and the ChartState
 * itself through obtainChartState.
 */
@Composable
fun ChartsScreen(
    chartRetained: ChartNavigationRetained,
) {
    val deps = LocalAppDependencies.current
    val manager = deps.manager
    // The State object is kept alongside the delegated value because it is passed to
    // ChartsScreenContent and confirmSessionPicker, which read the current value when they run
    // rather than a snapshot from this composition.
    val isLoadingState = manager.isLoadingState.collectAsState()
    val isLoading by isLoadingState
    val loadingProg by manager.loadingProgress.collectAsState()
    // Kept as a State for the same reason: the content and the picker openers read the catalog at
    // click time.
    val availableSessionsState = manager.sessions.sessionInfos.collectAsState()
    val availableSessions by availableSessionsState
    val themeDark = LocalThemeIsDark.current.value
    val density = LocalDensity.current.density

    // Auto-show sample data in Demo mode on the Charts screen if there's nothing to show.
    val dataState = manager.dataFlow.collectAsState()
    val data by dataState
    val trainingDemoActive by manager.trainingDemoIsActive.collectAsState()
    // The initial value 0L gives the effects below a key before the preference flow first emits,
    // so the decimals are read once even if no change ever arrives.
    val displayUnitsEpochState = DisplayUnitsPrefs.version.collectAsState(initial = 0L)
    val displayUnitsEpoch by displayUnitsEpochState
    // The catalog size is a key so the effect reruns when the catalog empties, not only when data
    // changes. Sample data is requested only while demo mode is on and either no data is loaded or
    // the catalog is empty.
    LaunchedEffect(trainingDemoActive, data, availableSessions.size) {
        if (!trainingDemoActive) return@LaunchedEffect
        if (data == null || availableSessions.isEmpty()) {
            manager.ensureTrainingDemoPresentation()
        }
    }

    val appLang = LocalAppLanguage.current
    // Labels are resolved during composition. The AH and Td labels are also keys of the
    // channel-settings remember below, so a language switch renames the derived channels.
    val chartAhLabel = t(TrKey.CHART_DERIVED_AH_LABEL)
    val chartTdLabel = t(TrKey.CHART_DERIVED_TD_LABEL)
    val chartSplitFitHoverTip = t(TrKey.CHART_SPLIT_FIT_TOOLTIP)
    val chartSplitScrollHoverTip = t(TrKey.CHART_SPLIT_SCROLL_TOOLTIP)
    val chartEmptySessionsTitle = t(TrKey.CHART_EMPTY_SESSIONS_TITLE)
    val chartEmptySessionsHint = t(TrKey.CHART_EMPTY_SESSIONS_HINT)
    val catalogNoMeasurementsTitle = t(TrKey.CHART_CATALOG_NO_DATA_TITLE)
    val catalogNoMeasurementsHint = t(TrKey.CHART_CATALOG_NO_DATA_HINT)
    val chartSessionNotLoadedLabel = t(TrKey.CHART_SESSION_NOT_LOADED)

    val deviceTypeSnap = data?.deviceType
    // Keyed only on the device type, so detection reruns when the device changes, not on every
    // data emission. A null device type gives a null config.
    val derivedHygroConfig = remember(deviceTypeSnap) {
        deviceTypeSnap?.uiChannelEntries()?.let { detectDerivedHygroConfig(it) }
    }

    // These flags are read on each composition and used as remember keys, so toggling a derived
    // channel rebuilds both the chart data and the channel settings.
    val chartShowAh = DisplayUnitsPrefs.chartDerivedAhVisible()
    val chartShowDew = DisplayUnitsPrefs.chartDerivedDewPointVisible()
    val chartSplitScrollablePref = DisplayUnitsPrefs.chartSplitScrollable()

    // Null while no data is loaded; otherwise the device data plus whichever derived series the
    // config and the two flags allow.
    val chartData = remember(data, chartShowAh, chartShowDew, derivedHygroConfig) {
        val d = data ?: return@remember null
        buildChartsDeviceDataWithDerived(
            d,
            derivedHygroConfig,
            chartShowAh,
            chartShowDew,
        )
    }

    // Rebuild settings when the persisted chart colours change (via [ChartDisplayPrefs.colorRevision]).
    val chartColorRev by ChartDisplayPrefs.colorRevision

    // The colour revision is a key so new persisted colours produce new settings. The language and
    // label keys keep derived channel names current. Null while the device type is unknown.
    val chartChannelOverride = remember(
        deviceTypeSnap,
        chartShowAh,
        chartShowDew,
        derivedHygroConfig,
        appLang,
        chartAhLabel,
        chartTdLabel,
        chartColorRev,
    ) {
        val dt = deviceTypeSnap ?: return@remember null
        buildChartsChannelSettingsForCharts(
            dt,
            derivedHygroConfig,
            chartShowAh,
            chartShowDew,
            appLang,
            chartAhLabel,
            chartTdLabel,
        )
    }

    // A ChartState exists only when both the data and the settings exist. It comes from
    // chartRetained rather than being built here, so its instance is whatever obtainChartState
    // returns for this pair.
    val chartState = remember(chartData, chartChannelOverride) {
        val cd = chartData
        val co = chartChannelOverride
        if (cd == null || co == null) return@remember null
        chartRetained.obtainChartState(cd, co)
    }

    // First session whose loaded sample count is below its catalog count: (loaded, catalog).
    val chartCatalogMismatchHint = remember(chartData, chartState) {
        // Sessions are checked in cs.sessions order. Those without rows in the chart data are
        // skipped, and a session with zero loaded samples never produces a hint. For example,
        // catalog 500 with 320 loaded returns (320, 500), while 0 loaded of 500 moves on to the
        // next session.
        val cd = chartData ?: return@remember null
        val cs = chartState ?: return@remember null
        for (s in cs.sessions) {
            val rows = cd.data[s] ?: continue
            val loaded = rows.effectiveSeriesLength()
            // The catalog count is narrowed to Int to compare with the loaded length.
            val cat = s.measuresCount.toInt()
            if (cat > loaded && loaded >= 1) return@remember loaded to cat
        }
        null
    }

    // Reruns when the units preference version changes or a new ChartState appears, copying the
    // configured decimal count onto the axis labels.
    LaunchedEffect(displayUnitsEpoch, chartState) {
        val cs = chartState ?: return@LaunchedEffect
        cs.axisFractionDigits = DisplayUnitsPrefs.valueDecimals()
    }

    // Reapplies stored colours to the current channel settings whenever the colour revision
    // changes or the ChartState is replaced.
    LaunchedEffect(chartColorRev, chartState) {
        chartState?.let { ChartChannelColors.applyPersistedColors(it.channelSettings) }
    }

    // The snapshot flow emits a new list whenever any listed field changes. Channels are reduced
    // to name and visibility pairs, so toggling one channel is enough to emit. Each emission goes
    // to ChartPrefsCollector; the collection restarts for a new ChartState.
    LaunchedEffect(chartState) {
        val cs = chartState ?: return@LaunchedEffect
        snapshotFlow {
            listOf(
                cs.showCursor,
                cs.cursorSnapToPoint,
                cs.smoothCurves,
                cs.axisTextSizeSp,
                cs.cursorTextSizeSp,
                cs.xGridLines,
                cs.yGridLines,
                cs.channelSettings.map { it.plotChannelName to it.visible },
            )
        }.collect(ChartPrefsCollector(cs))
    }

    // With no chart, the hazard thresholds are cleared with an empty list. Otherwise the
    // thresholds are recomputed whenever the state they read changes and forwarded through
    // ChartThresholdCollector. The units version is a key so a units change restarts the
    // collection.
    LaunchedEffect(chartState, displayUnitsEpoch) {
        if (chartState == null) {
            manager.hazard.setChartViolationThresholds(emptyList())
            return@LaunchedEffect
        }
        val cs = chartState
        snapshotFlow { cs.deviceViolationThresholds() }
            .collect(ChartThresholdCollector(manager))
    }

    // Starting at COMBINED means the first SPLIT mode observed counts as a change and clears
    // leftover independent split states.
    var chartLayoutModePrev by remember { mutableStateOf(ChartState.LayoutMode.COMBINED) }
    // Keyed on the mode value, so the effect runs only when the mode changes. Entering SPLIT from
    // another mode and any switch to COMBINED both clear independent split states; any other mode
    // only updates the remembered previous mode.
    LaunchedEffect(chartState?.layoutMode) {
        val cur = chartState?.layoutMode ?: return@LaunchedEffect
        if (cur == ChartState.LayoutMode.SPLIT && chartLayoutModePrev != ChartState.LayoutMode.SPLIT) {
            chartRetained.clearIndependentSplitStates()
        } else if (cur == ChartState.LayoutMode.COMBINED) {
            chartRetained.clearIndependentSplitStates()
        }
        chartLayoutModePrev = cur
    }

    // Only turning synchronized wheel scrolling on clears the independent split states; turning it
    // off leaves them as they are.
    LaunchedEffect(chartRetained.splitSyncWheel) {
        if (chartRetained.splitSyncWheel) {
            chartRetained.clearIndependentSplitStates()
        }
    }

    // Session count in the device catalog, falling back to the sessions of the loaded data.
    val availableCount = availableSessions.size
    // Example: an empty catalog with 3 loaded sessions gives 3; no catalog and no data gives 0.
    val availableSessionsCount = if (availableCount > 0) availableCount else data?.sessions?.size ?: 0

    // Filled by the chart content with the plot's layout coordinates and shared by
    // ChartsScreenContent and the plot card.
    val chartLayoutCoords = remember { mutableStateOf<androidx.compose.ui.layout.LayoutCoordinates?>(null) }
    // Holds an export result message; owned here so it survives recomposition of the content that
    // sets it.
    val chartExportResult = remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        // The bottom padding separates this content from the branch area below. The content
        // receives State holders and callbacks instead of plain values.
        BoxWithConstraints(Modifier.padding(bottom = 8.dp).fillMaxWidth()) {
            ChartsScreenContent(
                isDark = themeDark,
                chartState = chartState,
                catalogSize = availableSessionsCount,
                chartRetained = chartRetained,
                manager = manager,
                chartSessionNotLoadedLabel = chartSessionNotLoadedLabel,
                isLoadingState = isLoadingState,
                availableSessionsState = availableSessionsState,
                dataState = dataState,
                derivedHygroConfig = derivedHygroConfig,
                appLang = appLang,
                chartSplitScrollablePref = chartSplitScrollablePref,
                chartSplitFitHoverTip = chartSplitFitHoverTip,
                chartSplitScrollHoverTip = chartSplitScrollHoverTip,
                chartShowAh = chartShowAh,
                chartAhLabel = chartAhLabel,
                chartShowDew = chartShowDew,
                chartTdLabel = chartTdLabel,
                density = density,
                chartLayoutCoordsState = chartLayoutCoords,
                exportResultState = chartExportResult,
            )
        }

        // Session picker dialog
        if (chartRetained.showSessionPicker) {
            // The dialog's selection is a set copied from the retained index list, and the toggle,
            // select-all and clear callbacks mutate that list directly. Select all stores every
            // index of the current catalog. Confirm is disabled while a load is in progress, and
            // refresh forces the catalog to be fetched again.
            SessionPickerDialog(
                isDark = themeDark,
                sessions = availableSessions,
                selectedIndexes = chartRetained.selectedSessionIndexesForLoad.toSet(),
                title = t(TrKey.DATA_DIALOG_LOAD_TITLE),
                subtitle = t(TrKey.CHART_DIALOG_LOAD_SUBTITLE),
                emptyText = t(TrKey.DATA_SESSIONS_EMPTY),
                selectAllLabel = t(TrKey.DATA_SELECT_ALL),
                deselectLabel = t(TrKey.DATA_DESELECT),
                refreshLabel = t(TrKey.DATA_REFRESH_LIST),
                cancelLabel = t(TrKey.SETTINGS_CANCEL),
                confirmSelectedLabel = t(TrKey.DATA_LOAD_SELECTED),
                confirmAllLabel = t(TrKey.DATA_LOAD_ALL),
                selectedCountLabel = t(TrKey.DATA_SELECTED_COUNT, chartRetained.selectedSessionIndexesForLoad.size),
                rowLabel = { idx, s -> sessionPickerRowLabelsLoc(idx, s).first },
                rowSubtitle = { s -> sessionPickerSubtitleLoc(s) },
                footerStyle = SessionPickerFooterStyle.LoadSelected,
                onToggleSession = { idx ->
                    if (chartRetained.selectedSessionIndexesForLoad.contains(idx)) {
                        // Indexes are positions in availableSessions, the same list the dialog
                        // shows.
                        chartRetained.selectedSessionIndexesForLoad.remove(idx)
                    } else {
                        chartRetained.selectedSessionIndexesForLoad.add(idx)
                    }
                },
                onSelectAll = {
                    chartRetained.selectedSessionIndexesForLoad.clear()
                    chartRetained.selectedSessionIndexesForLoad.addAll(availableSessions.indices.toList())
                },
                onDeselectAll = { chartRetained.selectedSessionIndexesForLoad.clear() },
                onRefresh = { manager.instrument.getSessions(false, forceRefresh = true) },
                onCancel = { chartRetained.showSessionPicker = false },
                onConfirm = { confirmSessionPicker(chartRetained, manager, isLoadingState) },
                canConfirm = !isLoading,
            )
        }

        // Loading takes precedence over every data branch, so the chart is hidden while sessions
        // are being fetched.
        if (isLoading) {
            // Collected only while loading. Passing null instead of a callback hides the cancel
            // action when no cancellable sessions load is running.
            val isCancellable by manager.instrument.sessionsLoadRunning.collectAsState()
            LoadingProgressCard(
                prog = loadingProg,
                isDark = themeDark,
                onCancel = if (isCancellable) {
                    {
                        cancelSessionsLoadWithToast(manager)
                    }
                } else {
                    null
                },
            )
        } else if (data != null && chartState != null) {
            // data is a delegated property, so the null check above does not smart-cast it; it is
            // read again with !!.
            val d = data!!
            // Data exists but holds no measurements, so the chart is replaced by a card that
            // offers to pick and load sessions.
            if (!d.hasData) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    AppCard(themeDark) {
                        Column(
                            modifier = Modifier.padding(horizontal = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                catalogNoMeasurementsTitle,
                                color = DS.textPrimary(themeDark),
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                catalogNoMeasurementsHint,
                                color = DS.textMuted(themeDark),
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // The catalog count line appears only when at least one session is
                            // known.
                            if (availableSessionsCount > 0) {
                                Text(
                                    t(TrKey.CHART_IN_CATALOG_FMT, availableSessionsCount),
                                    color = DS.textMuted(themeDark),
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                            val openPickerLabel = t(TrKey.CHART_SELECT_AND_LOAD)
                            // The picker opener receives the catalog State so it reads the session
                            // list when clicked.
                            PrimaryButton(
                                text = openPickerLabel,
                                onClick = { openSessionPickerFromNoMeasurementsCard(chartRetained, manager, availableSessionsState) },
                            )
                        }
                    }
                }
            } else {
                // Shown when a session has fewer loaded samples than its catalog count.
                val mismatchHint = chartCatalogMismatchHint
                // A one-line banner above the plot showing the first mismatch found, as loaded
                // count against catalog count.
                if (mismatchHint != null) {
                    val (loadedN, catalogN) = mismatchHint
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 4.dp, vertical = 4.dp)
                            .background(DS.surface(themeDark), Radius.cardShape)
                            .border(1.dp, DS.border(themeDark).copy(alpha = 0.6f), Radius.cardShape)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = t(TrKey.CHART_PLOT_MEASUREMENTS_FMT, loadedN, catalogN),
                            color = DS.textMuted(themeDark),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                // The plot card takes all width left over after the settings rail.
                Row(
                    Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Marked as the chart plot target for pro onboarding.
                    AppCard(
                        themeDark,
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .proOnboardingTarget(ProOnboardingTarget.ChartPlot),
                        0.dp,
                    ) {
                        // Receives this card's ColumnScope and the units version as a State, so it
                        // can use column modifiers and follow unit changes.
                        chartsScreenAppCardContent(
                            chartState = chartState,
                            chartData = chartData,
                            chartRetained = chartRetained,
                            chartSplitScrollablePref = chartSplitScrollablePref,
                            isDark = themeDark,
                            chartEmptySessionsTitle = chartEmptySessionsTitle,
                            chartEmptySessionsHint = chartEmptySessionsHint,
                            displayUnitsEpoch = displayUnitsEpochState,
                            chartLayoutCoords = chartLayoutCoords,
                            columnScope = this,
                        )
                    }

                    // The rail's open flag lives in chartRetained, so its state outlasts this
                    // composable.
                    ChartSettingsSideRail(
                        open = chartRetained.chartsSettingsPanelOpen,
                        onOpenChange = { chartRetained.chartsSettingsPanelOpen = it },
                        chartState = chartState,
                        isDark = themeDark,
                    )
                }
            }
        } else {
            // Reached when nothing is loading and either no data is loaded or no ChartState could
            // be built.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                AppCard(themeDark) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            t(TrKey.CHART_NO_DATA),
                            color = DS.textPrimary(themeDark),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            t(TrKey.CHART_LOAD_FROM_DEVICE_HINT),
                            color = DS.textMuted(themeDark),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        val openPickerLabel = t(TrKey.CHART_SELECT_AND_LOAD)
                        // Uses the no-data opener, distinct from the one on the no-measurements
                        // card.
                        PrimaryButton(
                            text = openPickerLabel,
                            onClick = { openSessionPickerFromNoDataCard(chartRetained, manager, availableSessionsState) },
                        )
                    }
                }
            }
        }
    }
}
