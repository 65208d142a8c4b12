/*
 * Renders a list of catalog sessions on one bordered surface, with a divider between sessions.
 * Each session gets a numbered header, its time span, pills for duration, measure count and
 * period, and a full start/end line. When the session's measurements are present in
 * DeviceData.data, a flow of chips shows each channel's min–max range. SessionAnalysisPanel builds
 * ChannelRangeChipData from the device type's UI channel entries and hands drawing to
 * ChannelRangeChip and MetaPill. formatSessionDuration turns the clamped second count into a
 * localized duration string.
 */
package com.garvimex.ui.data

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.common.dateTimeString
import com.garvimex.device.displayChannelUnit
import com.garvimex.device.formatChannelValue
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.theme.ChartChannelColors
import com.garvimex.theme.DS
import com.garvimex.theme.Radius
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Список сеансов из каталога; для сеансов с загруженными данными ([data.data]) —
 * диапазоны min…max по каналам.
 */
@Composable
fun SessionAnalysisPanel(
    data: DeviceData,
    catalogSessions: List<SessionInfo>,
    isDark: Boolean,
) {
    // The current app language is passed to displayChannelUnit so unit labels follow the chosen
    // language.
    val appLang = LocalAppLanguage.current
    // Each entry destructures into a channel index ci, used to pick that channel's value list in a
    // session's measures, and a channel descriptor ch that supplies the name and raw type.
    val uiEntries = data.deviceType.uiChannelEntries()

    // remember has no keys, so each formatter and the zone it captured stay the same for as long
    // as this call is in the composition; withZone supplies the zone used to resolve day and clock
    // fields.
    val dateFmt = remember { DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneId.systemDefault()) }
    val timeFmt = remember { DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault()) }

    // With an empty catalog the panel shows only the hint and returns before drawing the bordered
    // surface.
    if (catalogSessions.isEmpty()) {
        Text(
            text = t(TrKey.DATA_NOT_LOADED_HINT),
            color = DS.textMuted(isDark),
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Radius.controlShape)
            .border(1.dp, DS.border(isDark), Radius.controlShape)
            .background(DS.surface(isDark), Radius.controlShape),
    ) {
        // idx sets the displayed number (idx + 1) and decides whether a divider follows; the key
        // ties each block's composition state to the session's start and end seconds rather than
        // to its position.
        catalogSessions.forEachIndexed { idx, session ->
            key(session.startDateTime.epochSecond to session.endDateTime.epochSecond) {
                // A null lookup means this session's measurements are not loaded, so the lookup
                // depends on SessionInfo equality with the map's keys.
                val measures = data.data[session]
                // An end before the start is clamped to zero, so the pill reads as zero seconds
                // instead of a negative value.
                val durationSec = (session.endDateTime.epochSecond - session.startDateTime.epochSecond)
                    .coerceAtLeast(0L)
                val durText = formatSessionDuration(durationSec)
                val channelRows =
                    if (measures != null) {
                        // paletteIdx counts positions in uiEntries, not produced chips, so a
                        // skipped channel still uses up its palette slot. For entries
                        // [(0,a),(2,b)] with only two value lists, b's getOrNull(2) is null and b
                        // is dropped.
                        uiEntries.mapIndexedNotNull { paletteIdx, (ci, ch) ->
                            val vals = measures.getOrNull(ci) ?: return@mapIndexedNotNull null
                            // Skipping empty lists keeps min() and max() from throwing, because
                            // both throw on an empty collection.
                            if (vals.isEmpty()) {
                                null
                            } else {
                                // Min and max are formatted per device type and channel index, so
                                // "1.2", "3.4" and unit "u" give the range text "1.2 — 3.4 u".
                                val mn = formatChannelValue(vals.min(), data.deviceType, ci)
                                val mx = formatChannelValue(vals.max(), data.deviceType, ci)
                                val unit = displayChannelUnit(data.deviceType, ci, appLang)
                                // The accent colour is resolved from the channel index, raw
                                // channel type, palette position and name together, and is used
                                // for both the chip's bar and its name.
                                ChannelRangeChipData(
                                    name = ch.chName,
                                    rangeText = "$mn — $mx $unit",
                                    accent = ChartChannelColors.resolveForChannel(
                                        index = ci,
                                        chTypeRaw = ch.chType,
                                        paletteIndex = paletteIdx,
                                        chName = ch.chName,
                                    ),
                                )
                            }
                        }
                    } else {
                        // An empty list here, together with measures == null, later selects the
                        // "not loaded" hint instead of chips.
                        emptyList()
                    }

                // Each session block stacks the header row, the full start/end line and then
                // either the chips or the hint, with 6 dp gaps.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The round badge repeats the session number; its tint is stronger in dark
                        // mode (alpha 0.22 vs 0.12) so it stays visible on the darker surface.
                        Box(
                            modifier = Modifier
                                .size(22.dp)
                                .clip(CircleShape)
                                .background(DS.blue600.copy(alpha = if (isDark) 0.22f else 0.12f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = (idx + 1).toString(),
                                color = if (isDark) DS.blue400 else DS.blue600,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        Text(
                            text = t(TrKey.DATA_COL_SESSION) + " " + (idx + 1),
                            color = DS.textPrimary(isDark),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelLarge,
                        )
                        Text(
                            text = "· ${dateFmt.format(session.startDateTime)}",
                            color = DS.textMuted(isDark),
                            style = MaterialTheme.typography.labelMedium,
                        )
                        // weight(1f) gives the time range the leftover width and lets it
                        // ellipsize, so the three pills after it stay fully shown.
                        Text(
                            text = "${timeFmt.format(session.startDateTime)} — ${timeFmt.format(session.endDateTime)}",
                            modifier = Modifier.weight(1f),
                            color = DS.textPrimary(isDark),
                            fontFamily = FontFamily.Monospace,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        // The pills show the formatted duration, the session's measure count and
                        // its period followed by the short seconds label.
                        MetaPill(durText, isDark)
                        MetaPill("${session.measuresCount} ${t(TrKey.DATA_MEAS_SHORT)}", isDark)
                        MetaPill("${session.period} ${t(TrKey.DATA_SEC_SHORT)}", isDark)
                    }

                    // The full start and end come from dateTimeString and are kept to a single
                    // line that ellipsizes.
                    Text(
                        text =
                            t(TrKey.DATA_META_START) + ": " + dateTimeString(session.startDateTime) +
                                "   ·   " +
                                t(TrKey.DATA_META_END) + ": " + dateTimeString(session.endDateTime),
                        color = DS.textMuted(isDark),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelSmall,
                    )

                // There are three outcomes: chips when any channel produced a range, the hint when
                // the session is not loaded, and nothing when data is loaded but every channel was
                // missing or empty.
                if (channelRows.isNotEmpty()) {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        channelRows.forEach { chip ->
                            ChannelRangeChip(chip, isDark)
                        }
                    }
                } else if (measures == null) {
                    Text(
                        text = t(TrKey.DATA_NOT_LOADED_HINT),
                        color = DS.textMuted(isDark),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                }
                // The divider sits after each session block except the last, so no line appears at
                // the bottom edge of the surface.
                if (idx < catalogSessions.lastIndex) {
                    HorizontalDivider(color = DS.border(isDark).copy(alpha = 0.65f))
                }
            }
        }
    }
}

/**
 * A chip is a thin accent bar, the channel name in the accent colour, and the range in monospace
 * so digits line up across chips.
 */
@Composable
private fun ChannelRangeChip(chip: ChannelRangeChipData, isDark: Boolean) {
    Row(
        modifier = Modifier
            .clip(Radius.chipShape)
            .background(DS.container(isDark), Radius.chipShape)
            .border(1.dp, DS.border(isDark).copy(alpha = 0.75f), Radius.chipShape)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(12.dp)
                .clip(Radius.microShape)
                .background(chip.accent),
        )
        // The name is held between 18 and 36 dp wide, so long channel names ellipsize while short
        // ones keep a minimum width.
        Text(
            text = chip.name,
            modifier = Modifier.widthIn(min = 18.dp, max = 36.dp),
            color = chip.accent,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = chip.rangeText,
            color = DS.textPrimary(isDark),
            style = MaterialTheme.typography.labelSmall,
            fontFamily = FontFamily.Monospace,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * MetaPill draws a single-line label on a bordered chip background, matching the chip shape used
 * by ChannelRangeChip.
 */
@Composable
private fun MetaPill(text: String, isDark: Boolean) {
    Text(
        text = text,
        modifier = Modifier
            .clip(Radius.chipShape)
            .background(DS.container(isDark), Radius.chipShape)
            .border(1.dp, DS.border(isDark).copy(alpha = 0.7f), Radius.chipShape)
            .padding(horizontal = 7.dp, vertical = 3.dp),
        color = DS.textPrimary(isDark),
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
    )
}

/** Длительность сеанса: секунды, минуты (с секундами) или часы с минутами. */
@Composable
private fun formatSessionDuration(durationSec: Long): String {
    // This clamp repeats the caller's, so a negative input is still formatted as zero seconds.
    val sec = durationSec.coerceAtLeast(0L)
    // Under a minute only seconds are shown, so 45 gives "45" followed by the short seconds label.
    if (sec < 60) {
        return "$sec ${t(TrKey.DATA_SEC_SHORT)}"
    }
    // Under an hour, minutes come first and seconds are added only when nonzero: 125 gives 2 min 5
    // sec, while 120 gives just 2 min.
    if (sec < 3600) {
        val m = sec / 60
        val s = sec % 60
        return if (s == 0L) {
            "$m ${t(TrKey.DATA_MIN_SHORT)}"
        } else {
            "$m ${t(TrKey.DATA_MIN_SHORT)} $s ${t(TrKey.DATA_SEC_SHORT)}"
        }
    }
    // From an hour up, leftover seconds are dropped: 3725 gives h = 1 and m = 2, which the
    // localized hour-minute format turns into the text.
    val h = sec / 3600
    val m = (sec % 3600) / 60
    return t(TrKey.DATA_DURATION_HM_FMT, h, m)
}
