/*
 * Immutable progress record for one mass write run; since every field is a val, each change in
 * progress means creating a new instance.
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
     * Clamped at zero, so a target of 5 with 6 successes gives 0 rather than -1.
     */
    val remaining: Int get() = (targetCount - successCount).coerceAtLeast(0)
    val isComplete: Boolean get() = successCount >= targetCount
}
