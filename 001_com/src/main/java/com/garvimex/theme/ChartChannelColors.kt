package com.garvimex.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.garvimex.ChannelChartSettings
import com.garvimex.common.ChartDisplayPrefs
import com.garvimex.device.DeviceChannel

/**
 * Цвета каналов на графиках: цвет по умолчанию по типу канала и цвета, выбранные пользователем
 * (хранятся в [ChartDisplayPrefs] по ключу канала).
 *
 * Ключ канала устройства — `ch:<сырой индекс>:<имя канала>`, производных каналов —
 * `derived:td` (точка росы) и `derived:ah` (абсолютная влажность).
 */
object ChartChannelColors {
    const val DERIVED_TD_KEY = "derived:td"
    const val DERIVED_AH_KEY = "derived:ah"

    /** Цвета, которые предлагает выбор цвета канала. */
    val pickerPalette: List<Color> = listOf(
        Color(0xFFEF4444), Color(0xFFF97316), Color(0xFFF59E0B), Color(0xFF84CC16),
        Color(0xFF10B981), Color(0xFF06B6D4), Color(0xFF3B82F6), Color(0xFF6366F1),
        Color(0xFF8B5CF6), Color(0xFFDB2777), Color(0xFF64748B), Color(0xFF111827),
    )

    fun channelColorKey(rawIndex: Int, chName: String): String = "ch:$rawIndex:$chName"

    /**
     * Цвет по умолчанию: первый цвет палитры типа — цвет [DS.ChannelColors] для этого типа,
     * [paletteIndex] выбирает цвет палитры по кругу. [derivedCode] `td`/`ah` даёт цвет
     * производного канала.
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

    /** Сохранённый цвет по [key] или цвет по умолчанию. [label] — имя канала для вывода. */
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

    /** Ставит сохранённые цвета на настройки каналов; каналы без сохранённого цвета не меняются. */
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

    /** Переносит цвета из [previous] на каналы [next] с тем же ключом и возвращает [next]. */
    fun mergeSettingsColors(
        previous: List<ChannelChartSettings>?,
        next: List<ChannelChartSettings>,
    ): List<ChannelChartSettings> {
        val byKey = previous?.associateBy { it.colorKey } ?: return next
        next.forEach { s -> byKey[s.colorKey]?.let { s.color = it.color } }
        return next
    }

    /** Выбор пользователя: меняет цвет канала и сохраняет его. */
    fun setColor(settings: ChannelChartSettings, color: Color) {
        settings.color = color
        ChartDisplayPrefs.setChannelColor(settings.colorKey, color.toArgb())
    }
}
