/*
 * Bundles a device serial with a set of readings and when they were captured, private to this
 * file.
 */
package com.garvimex.ui.simple

import java.time.Instant

private data class SimpleLiveConnectionSnapshot(
    val deviceSerial: Int,
    val values: DoubleArray,
    val capturedAt: Instant,
)
