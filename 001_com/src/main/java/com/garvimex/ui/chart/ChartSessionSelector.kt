/*
 * Draws a clickable chart header that sums up which catalog sessions are on the chart, and opens a
 * popup list for changing that choice. Each catalog session is matched by equality against the
 * sessions already loaded in the chart's device data. That match gives each row a local index into
 * the loaded list (or -1) and a flag saying whether measurements exist. The selection itself is
 * kept in state.selectedSessionIndexes as local indices. Handlers here change that list and then
 * report it back as catalog indices through notifyCatalogSelection; clicking a row that has no
 * measurements asks the caller to load it instead.
 */
package com.garvimex.ui.chart

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import org.jetbrains.compose.resources.painterResource
import com.garvimex.ChartState
import com.garvimex.catalogIndicesFromChartSelection
import com.garvimex.t
import com.garvimex.TrKey
import com.garvimex.device.data.SessionInfo
import com.garvimex.theme.DS
import com.garvimex.theme.Radius
import com.garvimex.theme.DsCheckbox
import com.garvimex.ui.sessions.sessionPickerDateTimeRangeLoc
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_calendar
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Выпадающий выбор сессий каталога для отображения на графике.
 */
@Composable
fun ChartSessionSelector(
    state: ChartState,
    catalogSessions: List<SessionInfo>,
    onRequestLoadIdx: (Int) -> Unit,
    /** Индексы строк каталога, которые попадают на графики. */
    onCatalogSelectionChanged: (Set<Int>) -> Unit = {},
    isDark: Boolean,
    notLoadedLabel: String,
    compactMode: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The device data and its loaded session list are read from the chart state on every
    // recomposition.
    val deviceData = state.data
    val loaded = deviceData.sessions
    var expanded by remember { mutableStateOf(false) }

    // Rows are rebuilt only when catalogSessions or deviceData differ from the previous keys.
    // localIndex is the position of the first loaded session equal to the catalog entry, or -1.
    // Example: catalog [A, B, C] with loaded [C, A] gives A→1, B→-1, C→0.
    val catalogRows =
        remember(catalogSessions, deviceData) {
            catalogSessions.mapIndexed { catalogIndex, s ->
                val localIndex = loaded.indexOfFirst { it == s }
                ChartSessionCatalogRow(
                    catalogIndex = catalogIndex,
                    session = s,
                    localIndex = localIndex,
                    hasMeasurements = deviceData.hasMeasurements(s),
                )
            }
        }

    // Only rows that both have measurements and were found in the loaded list count as loaded.
    // This list is what "select all loaded" writes and what the header count is measured against.
    // Example: if only A and C have measurements, the result is [1, 0].
    val loadedLocalIndices =
        remember(catalogRows) {
            catalogRows.filter { it.hasMeasurements && it.localIndex >= 0 }.map { it.localIndex }
        }

    // The set is built fresh from the state list on each recomposition. The remember blocks keyed
    // on it below therefore recompute whenever its contents change.
    val selectedSet = state.selectedSessionIndexes.toSet()
    // Selected indices that belong to no loaded row with measurements are not counted. Example:
    // selection {0, 5} against loaded [1, 0] gives a count of 1.
    val selectedLoadedCount =
        remember(selectedSet, loadedLocalIndices) { loadedLocalIndices.count { it in selectedSet } }
    val anyMeasurementsLoaded = loadedLocalIndices.isNotEmpty()

    // This is the first selected loaded row in catalog order. The header uses it when exactly one
    // session is selected.
    val firstSelectedLoaded =
        remember(selectedSet, catalogRows) {
            catalogRows.firstOrNull { row ->
                row.hasMeasurements && row.localIndex in selectedSet
            }
        }

    val density = LocalDensity.current
    // This holds the popup's vertical offset in pixels. It stays 0 until the header has been laid
    // out once.
    var menuOffsetY by remember { mutableIntStateOf(0) }

    // The formatter is remembered without keys, so the system zone is fixed at first composition.
    // It is used only for the date in the single-session header label.
    val datFmt = remember {
        DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneId.systemDefault())
    }

    Box(modifier = modifier) {
        Row(
            modifier = Modifier
                .onGloballyPositioned { coords ->
                    menuOffsetY = with(density) { coords.size.height + 4.dp.roundToPx() }
                }
                .clip(Radius.cardShape)
                .border(1.5.dp, if (expanded) DS.blue600 else DS.border(isDark), Radius.cardShape)
                .background(DS.surface(isDark), Radius.cardShape)
                .clickable { expanded = !expanded }
                .padding(horizontal = 12.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(Res.drawable.ic_calendar),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = if (expanded) DS.blue600 else DS.textMuted(isDark),
            )
            // The branches are checked in order: nothing loaded, nothing selected, exactly one
            // selected, otherwise a count. If the single-selection row is not found, the null
            // guard sends control to the count label.
            when {
                !anyMeasurementsLoaded ->
                    Text(
                        text = com.garvimex.t(com.garvimex.TrKey.CHART_LOAD_DATA),
                        color = DS.textMuted(isDark),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                selectedLoadedCount == 0 ->
                    Text(
                        text = com.garvimex.t(com.garvimex.TrKey.CHART_EMPTY_SESSIONS_TITLE),
                        color = DS.textMuted(isDark),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                selectedLoadedCount == 1 && firstSelectedLoaded != null -> {
                    // Catalog numbers shown to the user are 1-based, so catalog index 0 shows as
                    // session 1.
                    val no = firstSelectedLoaded.catalogIndex + 1
                    val s1 = firstSelectedLoaded.session
                    // Compact mode shows only the session number; otherwise the start date
                    // formatted as dd.MM.yyyy is added.
                    if (compactMode) {
                        Text(
                            text = com.garvimex.t(com.garvimex.TrKey.CHART_SESSION_LABEL_FMT, no),
                            color = DS.textPrimary(isDark),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    } else {
                        Text(
                            text = com.garvimex.t(
                                com.garvimex.TrKey.CHART_SESSION_LABEL_DATE_FMT,
                                no,
                                datFmt.format(s1.startDateTime),
                            ),
                            color = DS.textPrimary(isDark),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                else ->
                    Text(
                        text = com.garvimex.t(com.garvimex.TrKey.CHART_SESSIONS_SELECTED_FMT, selectedLoadedCount),
                        color = DS.textPrimary(isDark),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium,
                    )
            }
            // The arrow only mirrors the expanded flag; the whole header row toggles it.
            Text(
                text = if (expanded) "▲" else "▼",
                color = DS.textMuted(isDark),
                fontSize = 10.sp,
            )
        }

        if (expanded) {
            // The popup is anchored at the Box's top-start and pushed down by the measured header
            // height. Because it is focusable, outside taps and back presses reach
            // onDismissRequest, which collapses the menu.
            Popup(
                alignment = Alignment.TopStart,
                offset = IntOffset(0, menuOffsetY),
                onDismissRequest = { expanded = false },
                properties = PopupProperties(focusable = true),
            ) {
                // The menu width is kept between 360dp and 520dp whatever the content.
                Column(
                    modifier = Modifier
                        .widthIn(min = 360.dp, max = 520.dp)
                        .background(DS.surface(isDark), Radius.controlShape)
                        .border(1.dp, DS.border(isDark), Radius.controlShape),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                DS.container(isDark),
                                RoundedCornerShape(Radius.control, Radius.control, 0.dp, 0.dp),
                            )
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // The header counts every catalog session, loaded or not.
                        Text(
                            text = com.garvimex.t(com.garvimex.TrKey.CHART_SESSIONS_HEADER_FMT, catalogSessions.size),
                            modifier = Modifier.weight(1f),
                            color = DS.textMuted(isDark),
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 0.5.sp,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        // The list is cleared before the loaded indices are added, so selections
                        // outside the loaded set are dropped. autoZoom runs before the caller is
                        // notified. The button is disabled when nothing is loaded.
                        TextButton(
                            onClick = {
                                state.selectedSessionIndexes.clear()
                                state.selectedSessionIndexes.addAll(loadedLocalIndices)
                                state.autoZoom()
                                notifyCatalogSelection(onCatalogSelectionChanged, state, catalogSessions)
                            },
                            enabled = loadedLocalIndices.isNotEmpty(),
                        ) {
                            Text(com.garvimex.t(com.garvimex.TrKey.CHART_SELECT_ALL_LOADED))
                        }
                        // Clearing goes through the state's own method. Unlike the other handlers
                        // here, autoZoom is not called directly; the caller is still notified.
                        TextButton(
                            onClick = {
                                state.clearSessionSelection()
                                notifyCatalogSelection(onCatalogSelectionChanged, state, catalogSessions)
                            },
                        ) {
                            Text(com.garvimex.t(com.garvimex.TrKey.CHART_CLEAR_SELECTION))
                        }
                    }

                    // The session list is capped at 360dp high and scrolls past that.
                    val listScroll = rememberScrollState()
                    Column(
                        modifier = Modifier
                            .heightIn(max = 360.dp)
                            .verticalScroll(listScroll),
                    ) {
                        catalogRows.forEach { row ->
                            val isChecked = row.hasMeasurements && row.localIndex in selectedSet
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(
                                        if (isChecked) DS.blue600.copy(alpha = 0.08f)
                                        else Color.Transparent,
                                    )
                                    .clickable {
                                        // Loaded rows toggle their local index, re-zoom and report
                                        // the new catalog selection. Unloaded rows instead pass
                                        // their catalog index to onRequestLoadIdx and close the
                                        // popup.
                                        if (row.hasMeasurements) {
                                            state.toggleSessionSelection(row.localIndex)
                                            state.autoZoom()
                                            notifyCatalogSelection(onCatalogSelectionChanged, state, catalogSessions)
                                        } else {
                                            onRequestLoadIdx(row.catalogIndex)
                                            expanded = false
                                        }
                                    }
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                // The checkbox handler repeats the row click logic, so tapping the
                                // box and tapping the row give the same result. The box is
                                // disabled for rows without measurements.
                                DsCheckbox(
                                    checked = isChecked,
                                    onCheckedChange = {
                                        if (row.hasMeasurements) {
                                            state.toggleSessionSelection(row.localIndex)
                                            state.autoZoom()
                                            notifyCatalogSelection(onCatalogSelectionChanged, state, catalogSessions)
                                        } else {
                                            onRequestLoadIdx(row.catalogIndex)
                                            expanded = false
                                        }
                                    },
                                    modifier = Modifier.size(20.dp),
                                    enabled = row.hasMeasurements,
                                    isDark = isDark,
                                )
                                Column(modifier = Modifier.weight(1f)) {
                                    // Example: catalog index 2 without measurements gives the
                                    // session-3 label followed by " · " and notLoadedLabel.
                                    val label = buildString {
                                        append(com.garvimex.t(com.garvimex.TrKey.CHART_SESSION_LABEL_FMT, row.catalogIndex + 1))
                                        if (!row.hasMeasurements) {
                                            append(" · $notLoadedLabel")
                                        }
                                    }
                                    Text(
                                        text = label,
                                        color =
                                            when {
                                                isChecked -> DS.blue600
                                                row.hasMeasurements -> DS.textPrimary(isDark)
                                                else -> DS.textMuted(isDark)
                                            },
                                        fontWeight = FontWeight.SemiBold,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    // The second line shows the session's localized date-time
                                    // range from the shared session picker helper.
                                    Text(
                                        text = sessionPickerDateTimeRangeLoc(row.session),
                                        color = DS.textMuted(isDark),
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                    // Rows without measurements get an extra muted hint line under
                                    // the date range.
                                    if (!row.hasMeasurements) {
                                        Text(
                                            text = com.garvimex.t(com.garvimex.TrKey.DATA_NOT_LOADED_HINT),
                                            color = DS.textMuted(isDark).copy(alpha = 0.85f),
                                            style = MaterialTheme.typography.labelSmall,
                                        )
                                    }
                                }
                                // The right-hand column shows the session's measurement count and
                                // its period with short localized units.
                                Text(
                                    text = "${row.session.measuresCount} ${com.garvimex.t(com.garvimex.TrKey.DATA_MEAS_SHORT)} · ${row.session.period} ${com.garvimex.t(com.garvimex.TrKey.DATA_SEC_SHORT)}",
                                    color = DS.textMuted(isDark),
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                            // A divider is drawn after every row except the last. This compares
                            // catalogIndex with the catalog's lastIndex, which works because
                            // catalogRows maps catalogSessions one to one and in order.
                            if (row.catalogIndex < catalogSessions.lastIndex) {
                                HorizontalDivider(color = DS.border(isDark).copy(alpha = 0.5f))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Converts the chart's current local-index selection into catalog indices through the ChartState
 * extension and hands them to the callback. Callers run it after changing the state, so the
 * callback gets the updated selection; the callback defaults to a no-op.
 */
private fun notifyCatalogSelection(
    onCatalogSelectionChanged: (Set<Int>) -> Unit,
    state: ChartState,
    catalogSessions: List<SessionInfo>,
) {
    onCatalogSelectionChanged.invoke(state.catalogIndicesFromChartSelection(catalogSessions))
}
