package com.garvimex.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.garvimex.ChannelChartSettings
import com.garvimex.common.ChartDisplayPrefs
import com.garvimex.device.DeviceChannel

/**
 * Channel colors on charts: default color by channel type and colors chosen by the user
 * (stored in [ChartDisplayPrefs] by channel key).
 *
 * A device channel key is `ch:<raw index>:<channel name>`, derived channels are
 * `derived:td` (dew point) and `derived:ah` (absolute humidity).
 */
object ChartChannelColors {
    const val DERIVED_TD_KEY = "derived:td"
    const val DERIVED_AH_KEY = "derived:ah"

    /** Colors offered by the channel color picker. */
    val pickerPalette: List<Color> = listOf(
        Color(0xFFEF4444), Color(0xFFF97316), Color(0xFFF59E0B), Color(0xFF84CC16),
        Color(0xFF10B981), Color(0xFF06B6D4), Color(0xFF3B82F6), Color(0xFF6366F1),
        Color(0xFF8B5CF6), Color(0xFFDB2777), Color(0xFF64748B), Color(0xFF111827),
    )

    fun channelColorKey(rawIndex: Int, chName: String): String = "ch:$rawIndex:$chName"

    /**
     * Default color: the type palette's first color is the [DS.ChannelColors] color for that type,
     * [paletteIndex] picks a palette color round-robin. [derivedCode] `td`/`ah` gives the
     * derived channel's color.
     */
    fun defaultColorForChannel(type: DeviceChannel.Type, paletteIndex: Int, derivedCode: String?): Color {
        when (derivedCode?.lowercase()) {
            "td" -> return DS.ChannelColorDerivedTd
            "ah" -> return DS.ChannelColorDerivedAh
        }
        val palette = when (type) {
            DeviceChannel.Type.TEMPERATURE ->
                listOf(DS.ChannelColors[0], Color(0xFFF97316), Color(0xFFDB2777), Color(0xFFB45309))
            DeviceChannel.Type.WETNESS ->
                listOf(DS.ChannelColors[1], Color(0xFF0EA5E9), Color(0xFF6366F1))
            DeviceChannel.Type.PRESSURE,
            DeviceChannel.Type.PRESSURE_KGF ->
                listOf(DS.ChannelColors[3], Color(0xFFA855F7), Color(0xFF7C3AED))
            DeviceChannel.Type.NONE ->
                listOf(DS.ChannelColors[4], Color(0xFF84CC16), Color(0xFF64748B))
        }
        return palette[paletteIndex.mod(palette.size)]
    }

    /** Saved color for [key] or the default color. [label] is the channel name for output. */
    fun resolve(
        key: String,
        type: DeviceChannel.Type?,
        paletteIndex: Int,
        derivedCode: String?,
        label: String,
    ): Color =
        ChartDisplayPrefs.channelColors()[key]?.let { Color(it) }
            ?: defaultColorForChannel(type ?: DeviceChannel.Type.NONE, paletteIndex, derivedCode)

    fun resolveForChannel(
        index: Int,
        chTypeRaw: DeviceChannel.Type,
        paletteIndex: Int,
        chName: String,
    ): Color = resolve(channelColorKey(index, chName), chTypeRaw, paletteIndex, null, chName)

    fun resolveForDeviceChannel(rawChannelIndex: Int, ch: DeviceChannel): Color =
        resolveForChannel(rawChannelIndex, ch.chType, rawChannelIndex, ch.chName)

    /** Applies saved colors to channel settings; channels without a saved color stay as they are. */
    fun applyPersistedColors(settings: List<ChannelChartSettings>) {
        val saved = ChartDisplayPrefs.channelColors()
        if (saved.isEmpty()) return
        settings.forEach { s ->
            saved[s.colorKey]?.let { argb ->
                val c = Color(argb)
                if (s.color != c) s.color = c
            }
        }
    }

    /** Carries colors from [previous] to channels of [next] with the same key and returns [next]. */
    fun mergeSettingsColors(
        previous: List<ChannelChartSettings>?,
        next: List<ChannelChartSettings>,
    ): List<ChannelChartSettings> {
        val byKey = previous?.associateBy { it.colorKey } ?: return next
        next.forEach { s -> byKey[s.colorKey]?.let { s.color = it.color } }
        return next
    }

    /** User's choice: changes the channel color and saves it. */
    fun setColor(settings: ChannelChartSettings, color: Color) {
        settings.color = color
        ChartDisplayPrefs.setChannelColor(settings.colorKey, color.toArgb())
    }
}
