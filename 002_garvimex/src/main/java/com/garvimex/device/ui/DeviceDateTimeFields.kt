/*
 * Defines two composable icon slots, a calendar and a clock. Both are 16 dp and tinted with the
 * theme's blue600, and each carries a localized content description for selecting a date or a
 * time.
 */
package com.garvimex.device.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.DS
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_calendar
import norvonix.common.generated.resources.ic_clock
import org.jetbrains.compose.resources.painterResource

/**
 * Held as top-level values, so every caller passes the same lambda instance instead of building a
 * new one on each recomposition.
 */
private val calendarIconLambda: @Composable () -> Unit = {
    Icon(
        painter = painterResource(Res.drawable.ic_calendar),
        contentDescription = t(TrKey.COMMON_SELECT_DATE),
        modifier = Modifier.size(16.dp),
        tint = DS.blue600
    )
}

private val clockIconLambda: @Composable () -> Unit = {
    Icon(
        painter = painterResource(Res.drawable.ic_clock),
        contentDescription = t(TrKey.COMMON_SELECT_TIME),
        modifier = Modifier.size(16.dp),
        tint = DS.blue600
    )
}
