/*
 * Defines two reusable composable lambdas that draw small 16 dp icons in blue600 for date and time
 * fields. Each icon gets a translated content description, so screen readers can announce the
 * field.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource

import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.DS

import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_calendar
import norvonix.common.generated.resources.ic_clock

/**
 * Calendar icon, described with the select-date text.
 */
internal val calendarIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(Res.drawable.ic_calendar),
        contentDescription = t(TrKey.COMMON_SELECT_DATE),
        modifier = Modifier.size(16.dp),
        tint = DS.blue600,
    )
}

/**
 * Clock icon, described with the select-time text.
 */
internal val clockIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(Res.drawable.ic_clock),
        contentDescription = t(TrKey.COMMON_SELECT_TIME),
        modifier = Modifier.size(16.dp),
        tint = DS.blue600,
    )
}
