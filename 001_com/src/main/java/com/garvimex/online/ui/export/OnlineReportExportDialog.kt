package com.garvimex.online.ui.export

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.garvimex.I18n
import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.audit.defaultAuditOperator
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.common.parseDateTimeFlexible
import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.canonicalizeReportIntervalWire
import com.garvimex.reports.dewPointCalculationDescription
import com.garvimex.reports.detectDerivedHygroConfigFromChannels
import com.garvimex.reports.isPdfReportGenerationSupported
import com.garvimex.theme.DS
import com.garvimex.theme.Radius

@Composable
fun OnlineReportExportDialog(
    visible: Boolean,
    isDark: Boolean,
    reportData: DeviceData,
    device: Device?,
    channelLabels: List<Pair<String, String>>,
    channelFilters: List<ChannelFilter>,
    channelSelected: List<Boolean>,
    defaultTimeFrom: String,
    defaultTimeTo: String,
    onDismiss: () -> Unit,
    onExported: (String) -> Unit,
) {
    // Returning before any remember drops all form state while hidden, so each show starts from
    // fresh defaults.
    if (!visible) return
    val appLang = LocalAppLanguage.current
    val step = remember { mutableIntStateOf(0) }
    // Keyed on the language, so switching language replaces any typed name with the new language's
    // default.
    val docName = remember(appLang) { mutableStateOf(I18n.string(appLang, TrKey.ONLINE_EXPORT_DEFAULT_DOC_NAME)) }
    val objName = remember(appLang) { mutableStateOf(I18n.string(appLang, TrKey.REPORT_DEFAULT_OBJECT_NAME)) }
    val orgName = remember(appLang) { mutableStateOf(I18n.string(appLang, TrKey.REPORT_DEFAULT_ORG_NAME)) }
    val osAccountName = remember { defaultAuditOperator() }
    val executor = remember { mutableStateOf("") }
    val includeSummary = remember { mutableStateOf(true) }
    val includeChart = remember { mutableStateOf(true) }
    val includeTable = remember { mutableStateOf(true) }
    val includeViolations = remember { mutableStateOf(true) }
    // Null means the channels give no derived hygro configuration, which hides both derived
    // options below.
    val derivedHygroConfig = remember(reportData) { detectDerivedHygroConfigFromChannels(reportData.deviceType.channels) }
    val canShowDerivedHygro = derivedHygroConfig != null
    val dewPointInfo = remember(derivedHygroConfig, appLang) {
        derivedHygroConfig?.let { dewPointCalculationDescription(it, appLang) }.orEmpty()
    }
    // The saved preference is only honoured when derived values can be shown, so this starts false
    // when there is no configuration.
    val includeDerivedDewPoint = remember(canShowDerivedHygro) {
        mutableStateOf(canShowDerivedHygro && DisplayUnitsPrefs.onlineDerivedDewPointEnabled())
    }
    val includeDerivedAbsoluteHumidity = remember(canShowDerivedHygro) {
        mutableStateOf(canShowDerivedHygro && DisplayUnitsPrefs.onlineDerivedAhEnabled())
    }
    val timeFilterEnabled = remember { mutableStateOf(false) }
    val intervalPreset = remember { mutableStateOf(OnlineExportIntervalPreset.WHOLE_BUFFER) }
    // The canonical wire form is kept separately so the reset below and the dialog content can
    // restore it without parsing again.
    val wireDefaultFrom = remember(defaultTimeFrom) { canonicalizeReportIntervalWire(defaultTimeFrom) }
    val wireDefaultTo = remember(defaultTimeTo) { canonicalizeReportIntervalWire(defaultTimeTo) }
    val timeFrom = remember(defaultTimeFrom) {
        mutableStateOf(canonicalizeReportIntervalWire(defaultTimeFrom))
    }
    val timeTo = remember(defaultTimeTo) {
        mutableStateOf(canonicalizeReportIntervalWire(defaultTimeTo))
    }
    // These are parsed from the raw defaults, not the wire form, and mark the span of data that
    // can be exported.
    val availableFrom = remember(defaultTimeFrom) { parseDateTimeFlexible(defaultTimeFrom) }
    val availableTo = remember(defaultTimeTo) { parseDateTimeFlexible(defaultTimeTo) }
    val exportError = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Read on every recomposition, not remembered.
    val pdfOk = isPdfReportGenerationSupported()
    // Reset the wizard to its first step and default interval whenever the dialog is shown.
    LaunchedEffect(visible, defaultTimeFrom, defaultTimeTo) {
        if (!visible) return@LaunchedEffect
        step.intValue = 0
        exportError.value = null
        timeFrom.value = wireDefaultFrom
        timeTo.value = wireDefaultTo
        intervalPreset.value = OnlineExportIntervalPreset.WHOLE_BUFFER
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Starts false and is flipped after the first composition, so AnimatedVisibility sees a
        // change and plays the enter animation; starting true would show the panel with no
        // transition.
        val panelVisible = remember { mutableStateOf(false) }
        LaunchedEffect(Unit) { panelVisible.value = true }
        // A full-screen scrim that dismisses on any tap outside the panel; a null indication means
        // no ripple on the dimmed backdrop.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.55f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // End arrangement keeps the panel against the right edge, 12 dp from the window
            // borders.
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                AnimatedVisibility(
                    visible = panelVisible.value,
                    enter = fadeIn(animationSpec = tween(170)) +
                        slideInHorizontally(
                            initialOffsetX = { fullWidth -> fullWidth / 2 },
                            animationSpec = tween(220),
                        ),
                ) {
                    // The no-op clickable takes taps inside the panel, so they never reach the
                    // scrim's dismiss handler.
                    Surface(
                        modifier = Modifier
                            .widthIn(min = 460.dp, max = 620.dp)
                            .fillMaxHeight()
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = {},
                            ),
                        shape = Radius.dialogShape,
                        color = DS.surface(isDark),
                        border = BorderStroke(1.dp, DS.border(isDark)),
                        tonalElevation = 0.dp,
                        shadowElevation = 8.dp,
                    ) {
                        exportDialogContent(
                            isDark = isDark,
                            step = step,
                            exportError = exportError,
                            onDismiss = onDismiss,
                            docName = docName,
                            objName = objName,
                            orgName = orgName,
                            osAccountName = osAccountName,
                            channelLabels = channelLabels,
                            canShowDerivedHygro = canShowDerivedHygro,
                            reportData = reportData,
                            device = device,
                            pdfOk = pdfOk,
                            executor = executor,
                            channelSelected = channelSelected,
                            includeDerivedDewPoint = includeDerivedDewPoint,
                            dewPointInfo = dewPointInfo,
                            includeDerivedAbsoluteHumidity = includeDerivedAbsoluteHumidity,
                            channelFilters = channelFilters,
                            includeSummary = includeSummary,
                            includeChart = includeChart,
                            includeTable = includeTable,
                            includeViolations = includeViolations,
                            availableFrom = availableFrom,
                            availableTo = availableTo,
                            wireDefaultFrom = wireDefaultFrom,
                            wireDefaultTo = wireDefaultTo,
                            timeFrom = timeFrom,
                            timeTo = timeTo,
                            timeFilterEnabled = timeFilterEnabled,
                            intervalPreset = intervalPreset,
                            scope = scope,
                            appLang = appLang,
                            onExported = onExported,
                        )
                    }
                }
            }
        }
    }
}
