package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.theme.AppColors
import com.garvimex.theme.Radius

/** Settings group panel surface: full width, raised background, 1 dp border, 14 dp padding. */
internal fun Modifier.dashPanelSurface(c: AppColors): Modifier =
    this
        .fillMaxWidth()
        .background(c.surfaceElev, Radius.panelShape)
        .border(1.dp, c.border, Radius.panelShape)
        .padding(14.dp)
