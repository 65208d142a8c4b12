/*
 * Builds the saved-template picker for the device configuration card and passes a few form inputs
 * on to shared state helpers. An anchor button sits in an exposed dropdown box, and its menu lists
 * every template file in savedTemplates. Choosing a template hands its file and all form states to
 * a separate handler, while each row's trailing icon gets the list and the status state. The
 * caller owns all state as MutableState objects, and these functions only read them or pass them
 * on. The last handler filters text typed into the period field before storing it.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.t
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceConfig
import com.garvimex.device.LoggerTemplate
import com.garvimex.theme.CompactPrimaryButton
import com.garvimex.theme.DsExposedDropdownMenu
import com.garvimex.theme.DsMenuDefaults
import java.io.File

/**
 * Lays out the menu body: one placeholder row when the list is empty, otherwise one row per saved
 * (name, file) pair, in list order.
 */
@Composable
private fun deviceConfigCardLambda98_0_0_3_2(savedTemplates: MutableState<List<Pair<String, File>>>, isDark: Boolean, templateExpanded: MutableState<Boolean>, nameState: MutableState<String>, periodCustomState: MutableState<Boolean>, periodState: MutableState<String>, periodCustomMinutesState: MutableState<Boolean>, recTypeState: MutableState<String>, startTypeState: MutableState<String>, blinkingState: MutableState<Boolean>, scheduledState: MutableState<Boolean>, alarmDateState: MutableState<String>, alarmTimeState: MutableState<String>, stopDateState: MutableState<String>, stopTimeState: MutableState<String>, startDelayMinState: MutableState<String>, appLang: AppLanguage, periodOptions: List<String>, saveStatusState: MutableState<String>, menuScope: ColumnScope) {
    Column(
        modifier = Modifier.padding(DsMenuDefaults.contentPadding),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // With no templates, a single row is shown, and clicking it passes false to the
        // expanded-state helper, so the user still has a way to leave the menu.
        if (savedTemplates.value.isEmpty()) {
            DropdownMenuItem(
                text = { deviceConfigCardLambda98_0_0_3_2_0_0(isDark) },
                onClick = { deviceConfigCardLambda63(templateExpanded, false) },
                contentPadding = DsMenuDefaults.itemPadding
            )
        }
        for ((tplName, file) in savedTemplates.value) {
            // Each file is read again on every recomposition of the menu, and a null result falls
            // back to the list name below.
            val template = LoggerTemplate.load(file)
            // Prefer the name stored in the template itself, unless it is missing or blank
            val displayName = template?.name?.takeIf { it.isNotBlank() } ?: tplName
            // The click handler gets the list name, the file and every form state, so one
            // selection can refill the whole form and report through saveStatusState.
            DropdownMenuItem(
                text = { deviceConfigCardLambda98_0_0_3_2_0_2_1(isDark, displayName) },
                onClick = {
                    deviceConfigCardLambda98_0_0_3_2_0_2_2_0(
                        file, appLang, tplName, nameState, periodOptions, periodCustomState,
                        periodState, periodCustomMinutesState, recTypeState, startTypeState,
                        blinkingState, scheduledState, alarmDateState, alarmTimeState,
                        stopDateState, stopTimeState, startDelayMinState, saveStatusState,
                        templateExpanded
                    )
                },
                trailingIcon = {
                    deviceConfigCardLambda98_0_0_3_2_0_2_3(
                        isDark, file, appLang, displayName, savedTemplates, saveStatusState
                    )
                },
                contentPadding = DsMenuDefaults.itemPadding
            )
        }
    }
}

@Composable
private fun deviceConfigCardLambda98_0_0_3(isDark: Boolean, templateExpanded: MutableState<Boolean>, savedTemplates: MutableState<List<Pair<String, File>>>, nameState: MutableState<String>, periodCustomState: MutableState<Boolean>, periodState: MutableState<String>, periodCustomMinutesState: MutableState<Boolean>, recTypeState: MutableState<String>, startTypeState: MutableState<String>, blinkingState: MutableState<Boolean>, scheduledState: MutableState<Boolean>, alarmDateState: MutableState<String>, alarmTimeState: MutableState<String>, stopDateState: MutableState<String>, stopTimeState: MutableState<String>, startDelayMinState: MutableState<String>, appLang: AppLanguage, periodOptions: List<String>, saveStatusState: MutableState<String>, boxScope: ExposedDropdownMenuBoxScope) {
    // Any "▾" glyph is removed from the translated label, which is then trimmed, because the
    // button draws its own trailing icon.
    val tplDropdownLabel = t(TrKey.CONFIG_TEMPLATE_DROPDOWN).replace("▾", "").trim()
    // onClick is empty because the menuAnchor modifier lets the enclosing dropdown box open and
    // close the menu. selected mirrors templateExpanded, so the button looks pressed while the
    // menu is open.
    CompactPrimaryButton(
        label = tplDropdownLabel,
        onClick = { },
        selected = templateExpanded.value,
        showTrailingIcon = true,
        modifier = with(boxScope) { Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true) }
    )
    // The menu width is held between 280 and 360 dp. Dismissing passes false to the same helper
    // the empty-list row uses.
    boxScope.DsExposedDropdownMenu(
        expanded = templateExpanded.value,
        onDismissRequest = { deviceConfigCardLambda63(templateExpanded, false) },
        isDark = isDark,
        modifier = Modifier.widthIn(min = 280.dp, max = 360.dp),
        content = { deviceConfigCardLambda98_0_0_3_2(savedTemplates, isDark, templateExpanded, nameState, periodCustomState, periodState, periodCustomMinutesState, recTypeState, startTypeState, blinkingState, scheduledState, alarmDateState, alarmTimeState, stopDateState, stopTimeState, startDelayMinState, appLang, periodOptions, saveStatusState, this) }
    )
}

/**
 * Passes typed name text on to the shared name-state helper.
 */
private fun deviceConfigCardLambda98_2_0_0(nameState: MutableState<String>, it: String) {
    deviceConfigCardLambda7(nameState, it)
}

private fun deviceConfigCardLambda98_2_2_3_0_0(it: String) {
}

/**
 * Passes the period menu's expanded change on unchanged.
 */
private fun deviceConfigCardLambda98_2_2_3_1_0(periodExpandedState: MutableState<Boolean>, it: Boolean) {
    deviceConfigCardLambda98_2_2_2(periodExpandedState, it)
}

/**
 * Typed period text is stored only while the custom-period flag holds; otherwise the input is
 * dropped and periodState keeps its value.
 */
private fun deviceConfigCardLambda98_2_2_3_2_0_0(periodCustomState: MutableState<Boolean>, periodCustomMinutesState: MutableState<Boolean>, periodState: MutableState<String>, input: String) {
    if (!deviceConfigCardLambda48(periodCustomState)) return
    // The minutes flag picks the sanitizer: custom-minutes input goes through
    // sanitizeCustomPeriodMinutesInput and any other custom input through
    // sanitizeCustomPeriodInput. Only the sanitized result is stored.
    deviceConfigCardLambda10(
        periodState,
        if (deviceConfigCardLambda51(periodCustomMinutesState)) DeviceConfig.sanitizeCustomPeriodMinutesInput(input)
        else DeviceConfig.sanitizeCustomPeriodInput(input)
    )
}
