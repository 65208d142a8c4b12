/*
 * Raw hazard form state: enable flags plus threshold fields kept as unparsed strings.
 */
package com.garvimex.device

data class HazardInputs(
    val isRht: Boolean,
    val lowerEnabled: Boolean,
    val upperEnabled: Boolean,
    val lowerMain: String,
    val upperMain: String,
    val lowerRh: String,
    val upperRh: String,
    val lowerTime: String,
    val upperTime: String,
)
