/*
 * Serializable settings for one report-template channel: whether it is selected, plus optional
 * threshold bounds stored as text.
 */
package com.garvimex.reports

import kotlinx.serialization.Serializable

@Serializable
data class ReportTemplateChannel(
    val name: String,
    val selected: Boolean = true,
    val thresholdEnabled: Boolean = false,
    val min: String = "",
    val max: String = ""
)
