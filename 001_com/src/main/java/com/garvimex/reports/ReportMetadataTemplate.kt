/*
 * Saves per-channel selection and thresholds into template records and restores them by channel
 * name.
 */
package com.garvimex.reports

fun captureTemplateChannels(
    names: List<String>,
    selected: List<Boolean>,
    filters: List<ChannelFilter>,
): List<ReportTemplateChannel> = names.mapIndexed { i, name ->
    val cf = filters.getOrNull(i) ?: ChannelFilter()
    // Missing selection entries default to true, and missing filters to a default ChannelFilter.
    ReportTemplateChannel(
        name = name,
        selected = selected.getOrElse(i) { true },
        thresholdEnabled = cf.enabled,
        min = cf.minStr,
        max = cf.maxStr,
    )
}

fun applyTemplateChannels(
    saved: List<ReportTemplateChannel>,
    names: List<String>,
    selected: MutableList<Boolean>,
    filters: MutableList<ChannelFilter>,
) {
    names.forEachIndexed { i, name ->
        val savedChannel = saved.firstOrNull { it.name == name } ?: return@forEachIndexed
        if (i < selected.size) selected[i] = savedChannel.selected
        if (i < filters.size) {
            // Thresholds stay enabled only for channels saved as selected.
            filters[i] = ChannelFilter(
                savedChannel.thresholdEnabled && savedChannel.selected,
                savedChannel.max,
                savedChannel.min,
            )
        }
    }
}
