package com.garvimex.common

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import com.garvimex.ChartState
import com.russhwolf.settings.Settings

/**
 * Saved chart view: cursor, smoothing, font sizes, grid and channel visibility
 * (by channel name on the chart), plus user channel colors and their revision.
 */
object ChartDisplayPrefs {
    private const val KEY_SHOW_CURSOR = "chart.showCursor"
    private const val KEY_CURSOR_SNAP = "chart.cursorSnapToPoint"
    private const val KEY_SMOOTH_CURVES = "chart.smoothCurves"
    private const val KEY_AXIS_TEXT_SP = "chart.axisTextSizeSp"
    private const val KEY_CURSOR_TEXT_SP = "chart.cursorTextSizeSp"
    private const val KEY_X_GRID_LINES = "chart.xGridLines"
    private const val KEY_Y_GRID_LINES = "chart.yGridLines"
    private const val KEY_CHANNEL_VISIBILITY = "chart.channelVisibility"
    private const val KEY_CHANNEL_COLORS = "chart.channelColors"

    /**
     * Revision of saved channel colors: grows after each color write, screens read it as
     * the key to rebuild channel settings. Starts at 0 on each process start.
     */
    val colorRevision: MutableIntState = mutableIntStateOf(0)

    /** Applies the saved view to a new [ChartState]; a field without a saved value is not changed. */
    fun applyTo(st: ChartState) {
        val s = Settings()
        st.showCursor = s.getBoolean(KEY_SHOW_CURSOR, st.showCursor)
        st.cursorSnapToPoint = s.getBoolean(KEY_CURSOR_SNAP, st.cursorSnapToPoint)
        st.smoothCurves = s.getBoolean(KEY_SMOOTH_CURVES, st.smoothCurves)
        st.axisTextSizeSp = s.getFloat(KEY_AXIS_TEXT_SP, st.axisTextSizeSp)
        st.cursorTextSizeSp = s.getFloat(KEY_CURSOR_TEXT_SP, st.cursorTextSizeSp)
        st.xGridLines = s.getInt(KEY_X_GRID_LINES, st.xGridLines)
        st.yGridLines = s.getInt(KEY_Y_GRID_LINES, st.yGridLines)
        // Channels never saved keep the visibility they were built with.
        val visibility = decodeVisibility(s.getString(KEY_CHANNEL_VISIBILITY, ""))
        st.channelSettings.forEach { ch ->
            visibility[ch.plotChannelName]?.let { ch.visible = it }
        }
    }

    /** Saves the current view [st]. */
    fun persist(st: ChartState) {
        val s = Settings()
        s.putBoolean(KEY_SHOW_CURSOR, st.showCursor)
        s.putBoolean(KEY_CURSOR_SNAP, st.cursorSnapToPoint)
        s.putBoolean(KEY_SMOOTH_CURVES, st.smoothCurves)
        s.putFloat(KEY_AXIS_TEXT_SP, st.axisTextSizeSp)
        s.putFloat(KEY_CURSOR_TEXT_SP, st.cursorTextSizeSp)
        s.putInt(KEY_X_GRID_LINES, st.xGridLines)
        s.putInt(KEY_Y_GRID_LINES, st.yGridLines)
        // Merged into the stored map, so channels of other device types keep their saved state.
        val visibility = decodeVisibility(s.getString(KEY_CHANNEL_VISIBILITY, "")).toMutableMap()
        st.channelSettings.forEach { ch -> visibility[ch.plotChannelName] = ch.visible }
        s.putString(KEY_CHANNEL_VISIBILITY, encodeVisibility(visibility))
    }

    /** Saved channel colors (ARGB) by chart channel key. */
    fun channelColors(): Map<String, Int> =
        Settings().getString(KEY_CHANNEL_COLORS, "")
            .split('\n')
            .mapNotNull { line ->
                // One colour per line: key, "=", ARGB in hex. The key may itself hold "=".
                val eq = line.lastIndexOf('=')
                if (eq <= 0) return@mapNotNull null
                val argb = line.substring(eq + 1).toLongOrNull(16)?.toInt() ?: return@mapNotNull null
                line.substring(0, eq) to argb
            }
            .toMap()

    /** Saves a channel color and increments [colorRevision]. */
    fun setChannelColor(key: String, argb: Int) {
        val colors = channelColors().toMutableMap()
        colors[key] = argb
        Settings().putString(
            KEY_CHANNEL_COLORS,
            colors.entries.joinToString("\n") { (k, v) -> k + "=" + (v.toLong() and 0xFFFFFFFFL).toString(16) },
        )
        colorRevision.intValue++
    }

    // One channel per line: "1" or "0", then the channel name.
    private fun encodeVisibility(map: Map<String, Boolean>): String =
        map.entries.joinToString("\n") { (name, visible) -> (if (visible) "1" else "0") + name }

    private fun decodeVisibility(raw: String): Map<String, Boolean> =
        raw.split('\n')
            .filter { it.length > 1 && (it[0] == '0' || it[0] == '1') }
            .associate { it.substring(1) to (it[0] == '1') }
}
