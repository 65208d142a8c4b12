package com.garvimex.device.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.device.DeviceConfig
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.DsExposedDropdownMenu

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceConfigCard(device: BleDevice, onConfigSave: (DeviceConfig, RogueAlgorithm) -> Unit, isDark: Boolean, compactLayout: Boolean, useFlatStyle: Boolean = false) {
    val cfg = device.config ?: DeviceConfig()
    // remember has no keys, so these hold the values from the first composition. A later change to
    // device.config does not reset what the user is editing.
    val period = remember { mutableStateOf(cfg.pollPeriodSeconds.toString()) }
    val algorithm = remember { mutableStateOf(cfg.algorithm) }
    val antennaPowerPercent = remember { mutableStateOf(cfg.antennaPowerPercent.toString()) }
    val periodExpanded = remember { mutableStateOf(false) }
    val recExpanded = remember { mutableStateOf(false) }
    // Decide the initial mode once, before the real flags exist, so resolution is called with both
    // flags false. A period that matches no preset opens in custom mode.
    val periodCustom = remember { mutableStateOf(resolvedPeriodSeconds(cfg, period, mutableStateOf(false), mutableStateOf(false)) !in DEVICE_PERIOD_PRESET_SECONDS) }
    // Custom periods at or above DeviceConfig.CUSTOM_PERIOD_MIN_SECONDS open in minutes mode,
    // shorter ones in seconds mode.
    val periodCustomMinutes = remember { mutableStateOf(resolvedPeriodSeconds(cfg, period, mutableStateOf(false), mutableStateOf(false)) >= DeviceConfig.CUSTOM_PERIOD_MIN_SECONDS) }
    val appLang = LocalAppLanguage.current
    val periodOptions = DEVICE_PERIOD_PRESET_SECONDS
    // In custom mode the clamped value is written back into period, so the stored text always
    // matches what the field shows.
    val periodFieldValue = if (isPeriodCustom(periodCustom)) {
        if (periodCustomMinutes.value) {
            // Integer division rounds down, e.g. 150 s gives 2 and 59 s gives 0. The next line
            // raises 0 to 1 before clamping.
            val m = resolvedPeriodSeconds(cfg, period, periodCustom, periodCustomMinutes) / 60
            val am = DeviceConfig.clampCustomPeriodMinutes(if (m >= 1) m else 1)
            period.value = am.toString()
            am.toString()
        } else {
            val s = resolvedPeriodSeconds(cfg, period, periodCustom, periodCustomMinutes)
            val cs = DeviceConfig.clampCustomPeriodSeconds(if (s >= 1) s else 1)
            period.value = cs.toString()
            cs.toString()
        }
    } else {
        // Preset mode shows the localized label for the seconds value rather than the raw number.
        devicePeriodStr(resolvedPeriodSeconds(cfg, period, periodCustom, periodCustomMinutes), appLang)
    }
    val periodDropdownWidthModifier: RowScope.() -> Modifier = { if (compactLayout) Modifier.weight(1f).widthIn(min = 120.dp) else Modifier.fillMaxWidth() }
    @Composable
    fun periodField(modifier: Modifier) {
        ExposedDropdownMenuBox(expanded = isPeriodExpanded(periodExpanded), onExpandedChange = { setPeriodExpanded(periodExpanded, it) }, modifier = modifier) {
            // Typing is accepted only in custom mode; presets are picked from the menu.
            DsCompactOutlinedField(value = periodFieldValue, onValueChange = { value -> onPeriodTextChanged(periodCustom, periodCustomMinutes, period, value) }, isDark = isDark, modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true), readOnly = !isPeriodCustom(periodCustom), textStyle = MaterialTheme.typography.bodySmall, trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = isPeriodExpanded(periodExpanded)) })
            DsExposedDropdownMenu(expanded = isPeriodExpanded(periodExpanded), onDismissRequest = { setPeriodExpanded(periodExpanded, false) }, isDark = isDark) {
                // Switching to custom seconds keeps the current period, clamped to the custom
                // seconds range.
                DropdownMenuItem(text = { Text(text = t(TrKey.CONFIG_CUSTOM_INTERVAL), color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodySmall) }, onClick = { val sec = resolvedPeriodSeconds(cfg, period, periodCustom, periodCustomMinutes); setPeriodCustom(periodCustom, true); setPeriodCustomMinutes(periodCustomMinutes, false); setPeriod(period, DeviceConfig.clampCustomPeriodSeconds(sec).toString()); setPeriodExpanded(periodExpanded, false) })
                // Switching to minutes converts the current seconds, rounding down, e.g. 300 s
                // gives 5 and 90 s gives 1. Anything under 60 s becomes 1 minute before clamping.
                DropdownMenuItem(text = { Text(text = t(TrKey.CONFIG_CUSTOM_INTERVAL_MINUTES), color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodySmall) }, onClick = { val sec = resolvedPeriodSeconds(cfg, period, periodCustom, periodCustomMinutes); setPeriodCustom(periodCustom, true); setPeriodCustomMinutes(periodCustomMinutes, true); setPeriod(period, DeviceConfig.clampCustomPeriodMinutes(if (sec >= 60) sec / 60 else 1).toString()); setPeriodExpanded(periodExpanded, false) })
                for (p in periodOptions) {
                    // A preset stores its exact seconds and clears both custom flags.
                    DropdownMenuItem(text = { Text(text = devicePeriodStr(p, appLang), color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodySmall) }, onClick = { setPeriodCustom(periodCustom, false); setPeriodCustomMinutes(periodCustomMinutes, false); setPeriod(period, p.toString()); setPeriodExpanded(periodExpanded, false) })
                }
            }
        }
    }
    @Composable
    fun recalibrationField(modifier: Modifier) {
        ExposedDropdownMenuBox(expanded = isRecExpanded(recExpanded), onExpandedChange = { setRecExpanded(recExpanded, it) }, modifier = modifier) {
            DsCompactOutlinedField(value = recalibrationFieldValue(cfg.algorithm, appLang), onValueChange = {}, isDark = isDark, modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true), readOnly = false, textStyle = MaterialTheme.typography.bodySmall, trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = isRecExpanded(recExpanded)) })
            DsExposedDropdownMenu(expanded = isRecExpanded(recExpanded), onDismissRequest = { setRecExpanded(recExpanded, false) }, modifier = Modifier, isDark = isDark) {
                // This is true only when the protocol is MIDDLELATCH (case-insensitive) and the
                // address or name contains a model marker. A null name never matches, and an empty
                // marker list gives false.
                val physicalMiddleInLatch = R2000_MODEL_MARKERS.any { marker ->
                    cfg.protocol.equals("MIDDLELATCH", ignoreCase = true) &&
                        (device.address.contains(marker, ignoreCase = true) ||
                            device.name?.contains(marker, ignoreCase = true) == true)
                }
                // Otherwise only algorithms whose protocol equals cfg.protocol are offered. If
                // none match, the menu is empty.
                val effectiveAlgorithms = if (physicalMiddleInLatch) RogueAlgorithm.physicalMiddleLatchAlgorithms() else RogueAlgorithm.entries.filter { it.protocol == cfg.protocol }
                effectiveAlgorithms.forEach { alg ->
                    DropdownMenuItem(text = { Text(text = alg.label(appLang), color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodySmall) }, onClick = { algorithm.value = alg; setRecExpanded(recExpanded, false) })
                }
            }
        }
    }
    @Composable
    fun powerField(modifier: Modifier) {
        DsCompactOutlinedField(value = antennaPowerPercent.value, onValueChange = {
            val filtered = it.filter { ch -> ch.isDigit() }.take(3)
            val n = filtered.toIntOrNull()?.coerceIn(1, 100)
            antennaPowerPercent.value = n?.toString() ?: filtered
        }, isDark = isDark, modifier = modifier, singleLine = true, placeholderText = stringResource(TrKey.CONFIG_ANTENNA_POWER_PERCENT_PLACEHOLDER, appLang))
    }
    // The flat variant shows the same fields in a key-value row. It returns early so the card
    // below is not drawn as well.
    if (useFlatStyle) {
        // reuse logic: flat variant
        DeviceConfigKeyValueRow(label = t(TrKey.CONFIG_TITLE), isDark = isDark, valueContent = {
            if (compactLayout) {
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                        periodField(modifier = periodDropdownWidthModifier())
                        Text(text = " ", modifier = Modifier.width(8.dp))
                        powerField(modifier = Modifier.widthIn(min = 80.dp))
                    }
                    recalibrationField(modifier = Modifier.fillMaxWidth())
                }
            } else {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    periodField(modifier = periodDropdownWidthModifier())
                    Text(text = " ", modifier = Modifier.width(8.dp))
                    powerField(modifier = Modifier.widthIn(min = 80.dp))
                    Text(text = " ", modifier = Modifier.width(8.dp))
                    recalibrationField(modifier = Modifier.widthIn(min = 148.dp))
                }
            }
        }, editLabel = t(TrKey.COMMON_EDIT), compactLayout = compactLayout, onEditClick = { onConfigSave(DeviceConfig.fromParams(DeviceConfig(pollPeriodSeconds = resolvedPeriodSeconds(cfg, period, periodCustom, periodCustomMinutes), antennaPowerPercent = antennaPowerPercent.value.toIntOrNull()?.coerceIn(1, 100) ?: cfg.antennaPowerPercent).toParams()), algorithm.value) })
        return
    }
    // The card variant uses the same field layout and puts the edit button underneath.
    DsCard(modifier = Modifier.fillMaxWidth(), isDark = isDark, padding = androidx.compose.foundation.layout.PaddingValues(16.dp)) {
        if (compactLayout) {
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    periodField(modifier = periodDropdownWidthModifier())
                    Text(text = " ", modifier = Modifier.width(8.dp))
                    powerField(modifier = Modifier.widthIn(min = 80.dp))
                }
                recalibrationField(modifier = Modifier.fillMaxWidth())
            }
        } else {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                periodField(modifier = periodDropdownWidthModifier())
                Text(text = " ", modifier = Modifier.width(8.dp))
                powerField(modifier = Modifier.widthIn(min = 80.dp))
                Text(text = " ", modifier = Modifier.width(8.dp))
                recalibrationField(modifier = Modifier.widthIn(min = 148.dp))
            }
        }
        Spacer(Modifier.height(12.dp))
        // The saved value is built the same way as in the flat variant's edit action.
        DsOutlinedButton(text = t(TrKey.COMMON_EDIT), onClick = { onConfigSave(DeviceConfig.fromParams(DeviceConfig(pollPeriodSeconds = resolvedPeriodSeconds(cfg, period, periodCustom, periodCustomMinutes), antennaPowerPercent = antennaPowerPercent.value.toIntOrNull()?.coerceIn(1, 100) ?: cfg.antennaPowerPercent).toParams()), algorithm.value) }, isDark = isDark, modifier = Modifier.fillMaxWidth(), minHeight = 46.dp)
    }
}
