/*
 * A Compose card that shows the PC clock beside the clock reported by the instrument, and offers a
 * button that asks the instrument to set its time. When the card appears, one effect requests the
 * device time once and then updates a local PC-time string every second. The device value arrives
 * separately through the manager's deviceTime flow, which the card collects as state. The button's
 * callback reports the outcome of setDeviceTime as a success or error toast in the current app
 * language.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.I18n
import com.garvimex.LocalAppDependencies
import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.ActionToastController
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS
import com.garvimex.theme.InnerContainer
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SectionTitle
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Синхронизация времени устройства с ПК. Системное время ПК — из [Instant.now] в UI,
 * обновляется раз в секунду; время устройства запрашивается при показе карточки.
 */
@Composable
fun DeviceTimeSyncCard(
    isDark: Boolean,
    modifier: Modifier = Modifier
) {
    val app = LocalAppDependencies.current
    val manager = app.manager
    val appLang = LocalAppLanguage.current
    // Collecting the flow makes the right-hand column recompose whenever the manager publishes a
    // new device time; a null value is shown as a dash.
    val deviceTime by manager.deviceTime.collectAsState()
    // Starts empty, so the PC-time text is blank until the effect's first tick runs.
    var sysTime by remember { mutableStateOf("") }

    // Keyed on Unit, so the effect starts once when the card enters composition, survives
    // recompositions, and is cancelled when the card leaves, which ends the loop. If getDeviceTime
    // suspends, the first PC-time tick waits for it.
    LaunchedEffect(Unit) {
        manager.instrument.getDeviceTime(true)
        // On cancellation isActive becomes false and delay throws, so the loop stops either way.
        while (isActive) {
            // Ticks are not aligned to whole seconds, so the shown seconds can trail the real
            // clock by up to about one second.
            sysTime = deviceFmtDateTime(Instant.now())
            delay(1_000)
        }
    }

    AppCard(
        isDark = isDark,
        modifier = modifier.fillMaxWidth()
    ) {
        SectionTitle(t(TrKey.SETTINGS_TIME_SECTION), isDark)
        InnerContainer(
            isDark = isDark,
            modifier = Modifier.fillMaxWidth()
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = t(TrKey.DEVICE_SYSTEM_TIME),
                        style = MaterialTheme.typography.labelSmall,
                        color = DS.textMuted(isDark)
                    )
                    Text(
                        text = sysTime,
                        style = MaterialTheme.typography.bodyMedium,
                        color = DS.textPrimary(isDark),
                        fontWeight = FontWeight.Medium
                    )
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = t(TrKey.SETTINGS_TIME_DEVICE),
                        style = MaterialTheme.typography.labelSmall,
                        color = DS.textMuted(isDark)
                    )
                    // The formatter is applied only to a non-null device time; null shows the dash
                    // placeholder.
                    Text(
                        text = deviceTime?.let(::deviceFmtDateTime) ?: "—",
                        style = MaterialTheme.typography.bodyMedium,
                        color = DS.textPrimary(isDark),
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }

        Spacer(modifier.height(12.dp))

        // Remembered with manager and appLang as keys, so a language change rebuilds the lambda
        // and its toasts use the new language instead of the one captured earlier.
        val onSync = remember(manager, appLang) {
            {
                // The callback receives a single flag: true shows the synced toast, false shows
                // the failure toast, both resolved through I18n.string with the captured language.
                manager.instrument.setDeviceTime { ok ->
                    if (ok) {
                        ActionToastController.showSuccess(
                            I18n.string(appLang, TrKey.SETTINGS_TIME_SYNCED_OK)
                        )
                    } else {
                        ActionToastController.showError(
                            I18n.string(appLang, TrKey.SETTINGS_TIME_SYNC_FAILED)
                        )
                    }
                }
            }
        }
        // widthIn caps the button at 300 dp, and wrapContentWidth(Alignment.Start) keeps it at the
        // card's left edge instead of centring it.
        PrimaryButton(
            text = t(TrKey.SETTINGS_TIME_SYNC_PC),
            onClick = onSync,
            modifier = Modifier
                .widthIn(max = 300.dp)
                .wrapContentWidth(Alignment.Start)
        )
    }
}
