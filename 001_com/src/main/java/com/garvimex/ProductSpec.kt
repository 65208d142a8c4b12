/*
 * One labelled value, shown as a row in a product card's spec list.
 */
package com.garvimex

data class ProductSpec(
    val label: String,
    val value: String
)
