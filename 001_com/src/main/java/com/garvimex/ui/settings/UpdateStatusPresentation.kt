/*
 * Groups the icon, text and colour that are shown together for one update status.
 */
package com.garvimex.ui.settings

import androidx.compose.ui.graphics.Color

import org.jetbrains.compose.resources.DrawableResource

internal data class UpdateStatusPresentation(
    val icon: DrawableResource,
    val text: String,
    val color: Color,
)
