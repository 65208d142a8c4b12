/*
 * Renders a card that shows the progress of a device loading operation, and offers a helper that
 * cancels session loading and shows a toast. LoadingProgressCard turns the prefix of the progress
 * message into a localized stage label. It then shows that label with an optional percent, the raw
 * message, a counter, and a progress bar. The bar gets a fraction only when a percent is known. A
 * cancel button appears only when a callback is supplied.
 */
package com.garvimex.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.device.DeviceGateway
import com.garvimex.hid.LoadingProgress
import com.garvimex.t
import com.garvimex.theme.ActionToastController
import com.garvimex.theme.DS
import com.garvimex.theme.AppCard
import com.garvimex.theme.SecondaryButton
import com.garvimex.theme.DsLinearProgress

/** Отмена загрузки сеансов с тостом. */
fun cancelSessionsLoadWithToast(manager: DeviceGateway) {
    // The cancel request goes out first and the toast follows unconditionally, without checking
    // whether anything was actually loading; if this call throws, no toast appears.
    manager.instrument.cancelSessionsLoad()
    ActionToastController.show(I18n.deviceString(TrKey.LOADING_CANCELLED))
}

/** Стандартный прогресс загрузки с заголовком/стадией. */
@Composable
fun LoadingProgressCard(
    prog: LoadingProgress,
    isDark: Boolean,
    onCancel: (() -> Unit)? = null
) {
    // Matching is by case-sensitive prefix against both Russian and English forms, so "Step 2/3:
    // reading" yields the reading-sessions stage. Any message matching no branch, including a
    // blank one, gets the default stage.
    val stage = when {
        prog.message.startsWith("Шаг 1/3") || prog.message.startsWith("Step 1/3") -> t(TrKey.LOADING_STAGE_PREPARING)
        prog.message.startsWith("Шаг 2/3") || prog.message.startsWith("Step 2/3") -> t(TrKey.LOADING_STAGE_READING_SESSIONS)
        prog.message.startsWith("Шаг 3/3") || prog.message.startsWith("Step 3/3") -> t(TrKey.LOADING_STAGE_PROCESSING)
        prog.message.startsWith("Очистка:") || prog.message.startsWith("Erase:") -> t(TrKey.LOADING_STAGE_ERASING)
        prog.message.startsWith("Online:") -> t(TrKey.ONLINE_LOADING_STAGE)
        // Инициализация и сохранение показываются общей стадией
        prog.message.startsWith("Инициализация") || prog.message.startsWith("Initialization") ||
            prog.message.startsWith("Инициализация прибора") || prog.message.startsWith("Device initialization") ||
            prog.message.startsWith("Сохранение") || prog.message.startsWith("Save:") ||
            prog.message.startsWith("Saving device") || prog.message.startsWith("Безопасное сохранение") ||
            prog.message.startsWith("Safe save") -> t(TrKey.LOADING_STAGE_DEFAULT)
        else -> t(TrKey.LOADING_STAGE_DEFAULT)
    }
    AppCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // The percent is appended only when known, so stage "Preparing" with
                    // percentInt 42 reads "Preparing — 42%".
                    Text(
                        text = if (prog.hasPercent) "$stage — ${prog.percentInt}%" else stage,
                        color = if (isDark) Color.White else DS.textPrimaryLight,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // A blank message is replaced by the generic in-progress text, so this line is
                    // never empty.
                    Text(
                        text = prog.message.ifBlank { t(TrKey.LOADING_OPERATION_IN_PROGRESS) },
                        color = DS.textMuted(isDark),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // Value counts take precedence over item counts. With valuesTotal 0, hasPercent
                // true, current 3 and total 10, the item branch shows "3 / 10". If neither
                // condition holds, no counter is shown.
                if (prog.valuesTotal > 0L) {
                    Text(
                        text = t(TrKey.LOADING_VALUES_PROGRESS_FMT, prog.valuesCurrent, prog.valuesTotal),
                        color = DS.textMuted(isDark),
                        style = MaterialTheme.typography.labelSmall
                    )
                } else if (prog.hasPercent && prog.total > 0) {
                    Text(
                        text = "${prog.current} / ${prog.total}",
                        color = DS.textMuted(isDark),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            if (prog.hasPercent) {
                // The fraction is clamped to 0..1, so a reported 1.2 draws as a full bar and a
                // negative value as empty.
                DsLinearProgress(
                    modifier = Modifier.fillMaxWidth(),
                    progress = { prog.progress.coerceIn(0f, 1f) },
                    trackColor = DS.progressTrackColor(isDark)
                )
            } else {
                // When no percent is known, the bar is drawn without any progress value.
                DsLinearProgress(
                    modifier = Modifier.fillMaxWidth(),
                    trackColor = DS.progressTrackColor(isDark)
                )
            }
            // With a null onCancel the card has no cancel button, so the operation cannot be
            // stopped from here.
            if (onCancel != null) {
                SecondaryButton(t(TrKey.LOADING_CANCEL), onCancel, isDark)
            }
        }
    }
}
