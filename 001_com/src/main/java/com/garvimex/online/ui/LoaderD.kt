package com.garvimex.online.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garvimex.theme.DS

/** Accent color of loading indicators. */
val AppAccent: Color get() = DS.blue600

/** Circular loading indicator of [size] dp. */
@Composable
fun LoaderD(color: Color, size: Int) {
    CircularProgressIndicator(
        modifier = Modifier.size(size.dp),
        color = color,
        strokeWidth = 2.dp,
    )
}
