/*
 * Immutable progress record for writing one template to a numbered run of devices, where
 * completion is judged by successes against targetCount, not by nextIndex.
 */
package com.garvimex.device.masswrite

data class MassConfigWriteSession(
    val targetCount: Int,
    val startIndex: Int,
    val baseName: String,
    val template: MassConfigTemplateSnapshot,
    val nextIndex: Int = startIndex,
    val successCount: Int = 0,
    val doneSerials: Set<Int> = emptySet(),
    val handledPaths: Set<String> = emptySet(),
    val results: List<MassConfigDeviceResult> = emptyList(),
) {
    /**
     * Clamped at zero, so target 5 with 7 successes gives 0 rather than -2.
     */
    val remaining: Int
        get() = (targetCount - successCount).coerceAtLeast(0)

    val isComplete: Boolean
        get() = successCount >= targetCount
}
