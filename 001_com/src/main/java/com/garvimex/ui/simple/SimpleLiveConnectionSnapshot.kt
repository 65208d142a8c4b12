package com.garvimex.ui.simple

import java.time.Instant

/**
 * Snapshot of live values read from the device identified by [deviceSerial].
 */
internal data class SimpleLiveConnectionSnapshot(
    val deviceSerial: Int,
    val values: DoubleArray,
    val capturedAt: Instant,
)
