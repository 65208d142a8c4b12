package com.garvimex.data

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.common.dateTimeString
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.device.displayChannelUnit
import com.garvimex.device.formatChannelValue
import com.garvimex.device.isChannelNA

/**
 * Summary of the table sessions ([sessions] are "loaded session index, session" pairs): number of
 * measures, recording interval, start of the first and end of the last session, and the min–max range of each
 * channel over the loaded values. null without sessions.
 */
fun aggregateStatsForTableSessions(
    data: DeviceData,
    sessions: List<Pair<Int, SessionInfo>>,
    appLang: AppLanguage,
): TableSessionsAggregateStats? {
    if (sessions.isEmpty()) return null
    val infos = sessions.map { it.second }
    val periods = infos.map { it.period }.distinct()
    // One interval for all sessions is shown in seconds; mixed intervals get the "varies" text.
    val periodLabel = if (periods.size == 1) {
        "${periods.single()} ${I18n.string(appLang, TrKey.DATA_SEC_SHORT)}"
    } else {
        I18n.string(appLang, TrKey.DATA_PERIOD_VARIOUS)
    }
    val devType = data.deviceType
    val ranges = devType.uiChannelEntries().mapNotNull { (raw, ch) ->
        var mn = Double.POSITIVE_INFINITY
        var mx = Double.NEGATIVE_INFINITY
        for (s in infos) {
            val values = data.data[s]?.getOrNull(raw) ?: continue
            for (v in values) {
                if (isChannelNA(v, devType, raw)) continue
                if (v < mn) mn = v
                if (v > mx) mx = v
            }
        }
        // Channels with no loaded values get no range row.
        if (mn > mx) return@mapNotNull null
        val unit = displayChannelUnit(devType, raw, appLang)
        ChannelAggRange(
            chName = ch.chName,
            minMaxText = "${formatChannelValue(mn, devType, raw)} — ${formatChannelValue(mx, devType, raw)} $unit".trim(),
            channelType = ch.chType,
        )
    }
    return TableSessionsAggregateStats(
        totalMeasures = infos.sumOf { it.measuresCount },
        periodLabel = periodLabel,
        startText = dateTimeString(infos.minOf { it.startDateTime }),
        endText = dateTimeString(infos.maxOf { it.endDateTime }),
        channelRanges = ranges,
    )
}
