package com.garvimex.ui.sessions

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.garvimex.TrKey
import com.garvimex.device.data.SessionInfo
import com.garvimex.t
import com.garvimex.theme.AppDialogCard
import com.garvimex.theme.DS
import com.garvimex.theme.DialogButtonRow
import com.garvimex.theme.Dimens
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Kind of bottom buttons of the session picker dialog. */
enum class SessionPickerFooterStyle {
    /** "Load selected" and, if a label is given, "Load all". */
    LoadSelected,

    /** One button that applies the selection (data screen). */
    DataApply,
}

/**
 * Dialog for picking catalog sessions: a list with checkboxes, "select all" / "clear all", list
 * refresh and confirm buttons. The caller keeps the selection: the dialog shows [selectedIndexes] and
 * reports actions through callbacks.
 *
 * "Load all" ([confirmAllLabel]) selects all sessions and confirms.
 */
@Composable
fun SessionPickerDialog(
    isDark: Boolean,
    sessions: List<SessionInfo>,
    selectedIndexes: Set<Int>,
    title: String,
    subtitle: String? = null,
    emptyText: String,
    selectAllLabel: String,
    deselectLabel: String,
    refreshLabel: String,
    cancelLabel: String,
    confirmSelectedLabel: String,
    confirmAllLabel: String? = null,
    selectedCountLabel: String,
    footerStyle: SessionPickerFooterStyle,
    canConfirm: Boolean = true,
    allowRefresh: Boolean = true,
    rowLabel: @Composable (Int, SessionInfo) -> String,
    rowSubtitle: @Composable (SessionInfo) -> String,
    onToggleSession: (Int) -> Unit,
    onSelectAll: () -> Unit,
    onDeselectAll: () -> Unit,
    onRefresh: () -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    Dialog(onDismissRequest = onCancel) {
        AppDialogCard(isDark = isDark, modifier = Modifier.widthIn(min = 420.dp, max = 560.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(Dimens.sm)) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleSmall,
                    color = DS.textPrimary(isDark),
                    fontWeight = FontWeight.SemiBold,
                )
                if (!subtitle.isNullOrBlank()) {
                    Text(
                        text = subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = DS.textMuted(isDark),
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(onClick = onSelectAll, enabled = sessions.isNotEmpty()) { Text(selectAllLabel) }
                    TextButton(onClick = onDeselectAll, enabled = selectedIndexes.isNotEmpty()) { Text(deselectLabel) }
                    Box(Modifier.weight(1f))
                    if (allowRefresh) {
                        TextButton(onClick = onRefresh) { Text(refreshLabel) }
                    }
                }
                HorizontalDivider(color = DS.border(isDark))
                if (sessions.isEmpty()) {
                    Text(
                        text = emptyText,
                        modifier = Modifier.padding(vertical = 16.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = DS.textMuted(isDark),
                    )
                } else {
                    // The list is capped at 380 dp and scrolls beyond that.
                    Column(
                        modifier = Modifier
                            .heightIn(max = 380.dp)
                            .verticalScroll(rememberScrollState()),
                    ) {
                        sessions.forEachIndexed { idx, s ->
                            val checked = idx in selectedIndexes
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(if (checked) DS.blue600.copy(alpha = 0.08f) else Color.Transparent)
                                    .clickable { onToggleSession(idx) }
                                    .padding(horizontal = 8.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                DsCheckbox(
                                    checked = checked,
                                    onCheckedChange = { onToggleSession(idx) },
                                    modifier = Modifier.size(20.dp),
                                    isDark = isDark,
                                )
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        text = rowLabel(idx, s),
                                        color = if (checked) DS.blue600 else DS.textPrimary(isDark),
                                        fontWeight = FontWeight.SemiBold,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    Text(
                                        text = rowSubtitle(s),
                                        color = DS.textMuted(isDark),
                                        style = MaterialTheme.typography.labelSmall,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                            if (idx < sessions.lastIndex) {
                                HorizontalDivider(color = DS.border(isDark).copy(alpha = 0.5f))
                            }
                        }
                    }
                }
                HorizontalDivider(color = DS.border(isDark))
                Text(
                    text = selectedCountLabel,
                    style = MaterialTheme.typography.labelSmall,
                    color = DS.textMuted(isDark),
                )
                DialogButtonRow(horizontalArrangement = Arrangement.spacedBy(Dimens.sm, Alignment.End)) {
                    SecondaryButton(text = cancelLabel, onClick = onCancel, isDark = isDark)
                    if (footerStyle == SessionPickerFooterStyle.LoadSelected && confirmAllLabel != null) {
                        SecondaryButton(
                            text = confirmAllLabel,
                            onClick = {
                                onSelectAll()
                                onConfirm()
                            },
                            isDark = isDark,
                            enabled = canConfirm && sessions.isNotEmpty(),
                        )
                    }
                    PrimaryButton(
                        text = confirmSelectedLabel,
                        onClick = onConfirm,
                        enabled = canConfirm,
                    )
                }
            }
        }
    }
}

private val pickerDateTimeFmt: DateTimeFormatter =
    DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss").withZone(ZoneId.systemDefault())

/**
 * Session row labels: session number by position [index] in the catalog (from 1) and the time range.
 */
@Composable
fun sessionPickerRowLabelsLoc(index: Int, session: SessionInfo): Pair<String, String> =
    t(TrKey.CHART_SESSION_LABEL_FMT, index + 1) to sessionPickerDateTimeRangeLoc(session)

/** Session start to end. */
@Composable
fun sessionPickerDateTimeRangeLoc(session: SessionInfo): String =
    "${pickerDateTimeFmt.format(session.startDateTime)} — ${pickerDateTimeFmt.format(session.endDateTime)}"

/** Time range, number of measures and recording period of the session. */
@Composable
fun sessionPickerSubtitleLoc(session: SessionInfo): String =
    "${sessionPickerDateTimeRangeLoc(session)} · ${session.measuresCount} ${t(TrKey.DATA_MEAS_SHORT)}" +
        " · ${session.period} ${t(TrKey.DATA_SEC_SHORT)}"
