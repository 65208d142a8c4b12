/*
 * Two read-only dropdown fields let the user pick a record type and a start type, each bound to
 * caller-owned MutableState for the current value and for whether the menu is open. The anchor
 * field shows the chosen value's localized title, and the menu writes the picked entry back, then
 * closes. Picking the TIME start type also passes the alarm and stop date and time states to
 * applyScheduleDatesIfNeeded. Small getter and setter helpers wrap every read and write of the
 * expanded flags.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.garvimex.device.DeviceConfig.RecordType
import com.garvimex.device.DeviceConfig.StartType
import com.garvimex.device.localizedTitle
import com.garvimex.theme.DS
import com.garvimex.theme.DsCompactOutlinedField
import com.garvimex.theme.DsExposedDropdownMenu

/**
 * The caller owns recType and recExpanded, so the selection and the open state outlive this
 * composable and can be read elsewhere.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun recTypeField(
    isDark: Boolean,
    recType: MutableState<RecordType>,
    recExpanded: MutableState<Boolean>
) {
    // Taps on the anchor arrive through onExpandedChange and are written back into recExpanded, so
    // the open state comes only from that shared flag.
    ExposedDropdownMenuBox(
        expanded = recExpandedValue(recExpanded),
        onExpandedChange = { newExpanded ->
            setRecExpanded(recExpanded, newExpanded)
        }
    ) {
        // Because the field is readOnly, onValueChange is a remembered no-op: recompositions reuse
        // the same lambda, and typing can never change the value. The PrimaryNotEditable anchor
        // opens the menu on tap.
        DsCompactOutlinedField(
            value = recTypeValue(recType).localizedTitle(),
            onValueChange = remember { { _: String -> } },
            isDark = isDark,
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
            readOnly = true,
            textStyle = MaterialTheme.typography.bodySmall,
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(
                    expanded = recExpandedValue(recExpanded)
                )
            }
        )

        // Dismissing by tapping outside or pressing back only closes the menu and leaves recType
        // unchanged.
        DsExposedDropdownMenu(
            expanded = recExpandedValue(recExpanded),
            onDismissRequest = {
                setRecExpanded(recExpanded, false)
            },
            isDark = isDark
        ) {
            // UNKNOWN is filtered out, so it can't be chosen. If recType already holds UNKNOWN,
            // the field still shows its title, but no menu item matches it.
            RecordType.entries.filter { it != RecordType.UNKNOWN }.forEach { rt ->
                DropdownMenuItem(
                    text = {
                        Text(
                            text = rt.localizedTitle(),
                            style = MaterialTheme.typography.bodySmall,
                            color = DS.textPrimary(isDark)
                        )
                    },
                    onClick = remember(recType, rt) {
                        {
                            // The choice is stored before the menu closes. The remember keys are
                            // the state object and the entry, so each item's lambda is rebuilt
                            // only when one of them changes.
                            setRecType(recType, rt)
                            setRecExpanded(recExpanded, false)
                        }
                    }
                )
            }
        }
    }
}

/**
 * Getter and setter for a period menu's expanded flag, written in the same pattern as the record
 * and start helpers.
 */
private fun periodExpandedValue(periodExpanded: MutableState<Boolean>): Boolean = periodExpanded.value

private fun setPeriodExpanded(periodExpanded: MutableState<Boolean>, value: Boolean) {
    periodExpanded.value = value
}

/**
 * Every read and write of recExpanded in recTypeField goes through these two helpers.
 */
private fun recExpandedValue(recExpanded: MutableState<Boolean>): Boolean = recExpanded.value

private fun setRecExpanded(recExpanded: MutableState<Boolean>, value: Boolean) {
    recExpanded.value = value
}

/**
 * This field works like recTypeField and also receives the alarm and stop date and time states,
 * because one choice can affect the schedule.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun startTypeField(
    isDark: Boolean,
    startType: MutableState<StartType>,
    stExpanded: MutableState<Boolean>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>
) {
    ExposedDropdownMenuBox(
        expanded = startExpandedValue(stExpanded),
        onExpandedChange = { newExpanded ->
            setStExpanded(stExpanded, newExpanded)
        }
    ) {
        DsCompactOutlinedField(
            value = startTypeValue(startType).localizedTitle(),
            onValueChange = remember { { _: String -> } },
            isDark = isDark,
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
            readOnly = true,
            textStyle = MaterialTheme.typography.bodySmall,
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(
                    expanded = startExpandedValue(stExpanded)
                )
            }
        )

        DsExposedDropdownMenu(
            expanded = startExpandedValue(stExpanded),
            onDismissRequest = {
                setStExpanded(stExpanded, false)
            },
            isDark = isDark
        ) {
            // Unlike the record list, every StartType entry is offered, with no filter.
            StartType.entries.forEach { st ->
                DropdownMenuItem(
                    text = {
                        Text(
                            text = st.localizedTitle(),
                            style = MaterialTheme.typography.bodySmall,
                            color = DS.textPrimary(isDark)
                        )
                    },
                    onClick = remember(startType, st) {
                        {
                            setStartType(startType, st)
                            setStExpanded(stExpanded, false)
                            // Only TIME triggers the schedule call, and it runs again even if TIME
                            // was already selected. Any other choice leaves the four date and time
                            // states untouched.
                            if (st == StartType.TIME) {
                                applyScheduleDatesIfNeeded(alarmDate, alarmTime, stopDate, stopTime)
                            }
                        }
                    }
                )
            }
        }
    }
}
