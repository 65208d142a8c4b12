/*
 * Maps cursor offsets for a number shown with extra text after it. Offsets past the number map
 * back to its end, and offsets within the number are unchanged.
 */
package com.garvimex.device.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping

import kotlin.ranges.coerceAtMost

internal class IntervalSuffixOffsetMapping(
    private val number: AnnotatedString
) : OffsetMapping {
    override fun transformedToOriginal(offset: Int) = offset.coerceAtMost(number.length)
    override fun originalToTransformed(offset: Int) = offset
}
