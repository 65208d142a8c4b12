/*
 * Holds the text, spec rows, note and image shown on one product card.
 */
package com.garvimex

import org.jetbrains.compose.resources.DrawableResource

data class ProductCardData(
    val title: String,
    val description: String,
    val specs: List<ProductSpec>,
    val note: String,
    val imageRes: DrawableResource
)
