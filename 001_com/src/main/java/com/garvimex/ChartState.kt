/*
 * Holds the Compose state of a device chart. A set of selected sessions drives a derived combined
 * series that joins their measure times and per-channel values in start order, with one NaN gap
 * point between neighbouring sessions. Data arrives through the constructor, replaceOnlineData or
 * bindDeviceData. Any change to data or to the selection rebuilds the series on its next read. The
 * X view is kept as fractions of the combined index range, while Y views live per channel in
 * display units, either as a fixed min/max pair or as an offset on an auto range that every read
 * clamps. syncOnlineData reuses an instance when the channel count matches.
 */
package com.garvimex

import androidx.compose.runtime.Stable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.garvimex.common.AppLanguage
import com.garvimex.common.ChartDisplayPrefs
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.common.UiLanguagePrefs
import com.garvimex.device.ChannelDisplayTransform
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.device.data.sessionInfoMatchesCatalog
import com.garvimex.device.displayChannelTransform
import com.garvimex.device.displayChannelUnit
import com.garvimex.device.formatByDisplayPrecision
import com.garvimex.device.formatChannelValue
import com.garvimex.device.isChannelNA
import com.garvimex.reports.HazardThreshold
import com.garvimex.theme.ChartChannelColors
import java.time.Instant
import kotlin.math.abs
import kotlin.math.floor

@Stable
class ChartState(
    initialData: DeviceData,
    channelSettingsOverride: List<ChannelChartSettings>? = null
) {
    enum class LayoutMode { COMBINED, SPLIT }

    /**
     * Only replaceOnlineData and bindDeviceData replace this value. Because it is snapshot state,
     * the derived combined series rebuilds after each replacement.
     */
    var data by mutableStateOf(initialData)
        private set
    /**
     * Indexes into data.sessions, kept in the order they were added. The sessions property
     * resolves them and sorts them by start time.
     */
    val selectedSessionIndexes: SnapshotStateList<Int> = mutableStateListOf()

    /**
     * All arrays in one instance share the same length. values and naFromDevice hold one array per
     * entry of channelSettings, in that order, and boundaryIndices holds the positions of the gap
     * points between sessions.
     */
    private data class CombinedSeries(
        val times: LongArray,
        val values: List<DoubleArray>,
        val boundaryIndices: IntArray,
        /** Флаги NaN-точек, отнесённых к пропускам данных устройства; в точках стыка сессий — false. */
        val naFromDevice: List<BooleanArray>
    )

    /**
     * derivedStateOf reruns buildCombined when the state it reads changes: data and
     * selectedSessionIndexes, both read through sessions. channelSettings is a plain list and
     * stays fixed for the life of the instance.
     */
    private val combined: CombinedSeries by derivedStateOf { buildCombined() }

    /**
     * When there is no override, one entry is built per uiChannelEntries item. Each entry takes
     * its colour from the raw index, type, position and name. Its unit uses the UI language
     * current at construction. Both the raw channel index and the series index are set to the raw
     * index.
     */
    val channelSettings: List<ChannelChartSettings> =
        channelSettingsOverride ?: initialData.deviceType.uiChannelEntries().mapIndexed { i, (raw, ch) ->
            ChannelChartSettings(
                color = ChartChannelColors.resolveForChannel(raw, ch.chType, i, ch.chName),
                name = ch.chName,
                unit = displayChannelUnit(initialData.deviceType, raw, UiLanguagePrefs.language()),
                deviceRawChannelIndex = raw,
                dataSeriesIndex = raw,
                ch.chName
            )
        }

    /**
     * Fractions of the combined index range, where 0 to 1 is the whole data. zoom and pan can move
     * them below 0 or above 1.
     */
    var viewStart by mutableStateOf(0f)
    var viewEnd by mutableStateOf(1f)
    var showCursor by mutableStateOf(true)
    var cursorSnapToPoint by mutableStateOf(true)
    var cursorFrac by mutableStateOf<Float?>(null)
    val channels: List<DoubleArray> get() = combined.values

    val channelNaFromDevice: List<BooleanArray> get() = combined.naFromDevice

    val combinedTimes: LongArray get() = combined.times

    val sessionBoundaryIndices: IntArray get() = combined.boundaryIndices
    /**
     * Never less than 2, so the divisions by pointCount - 1 below are never by zero. It still
     * reports 2 when the combined series has 0 or 1 points.
     */
    val pointCount: Int get() = combinedTimes.size.coerceAtLeast(2)
    var layoutMode by mutableStateOf(LayoutMode.COMBINED)
    var axisTextSizeSp by mutableStateOf(10f)
    var cursorTextSizeSp by mutableStateOf(10f)
    /**
     * These are starting values. init then passes this instance to ChartDisplayPrefs.applyTo.
     */
    var axisFractionDigits by mutableStateOf(DisplayUnitsPrefs.valueDecimals())
    var xGridLines by mutableStateOf(6)
    var yGridLines by mutableStateOf(6)
    var smoothCurves by mutableStateOf(false)

    /** Вид Y в единицах отображения; нет записи — авто Y, сброс в [autoZoom]. */
    private val yViewMinByChannel = mutableStateMapOf<Int, Double>()
    /**
     * A channel's Y view counts as fixed only when both this map and yViewMinByChannel hold an
     * entry for it.
     */
    private val yViewMaxByChannel = mutableStateMapOf<Int, Double>()

    /** Смещение авто-диапазона Y (сдвиг без zoom). */
    private val yPanByChannel = mutableStateMapOf<Int, Double>()

    init {
        if (initialData.sessions.isNotEmpty()) {
            // By default only the newest session, the one at the last index, is selected. Nothing
            // is selected when there are no sessions.
            selectedSessionIndexes.add(initialData.sessions.lastIndex)
        }
        // This runs last, after every property has its initial value, because the whole instance
        // is handed over.
        ChartDisplayPrefs.applyTo(this)
    }

    /**
     * The previous selection is dropped and the last session is selected. The X view and the Y
     * maps are left as they are, which is how syncOnlineData keeps the view.
     */
    fun replaceOnlineData(newData: DeviceData) {
        data = newData
        val lastIdx = (newData.sessions.size - 1).coerceAtLeast(0)
        selectedSessionIndexes.clear()
        if (newData.sessions.isNotEmpty()) selectedSessionIndexes.add(lastIdx)
    }

    /**
     * Подменяет данные, сохраняя выбор сессий: сессии ищутся сначала по равенству ([SessionInfo]),
     * затем по времени начала и периоду.
     */
    fun bindDeviceData(newData: DeviceData) {
        // The old list and selection are captured before data changes, because the old indices
        // point into the old list.
        val oldSessions = data.sessions
        val oldSel = selectedSessionIndexes.toList()
        data = newData
        selectedSessionIndexes.clear()
        for (oldIdx in oldSel) {
            val s = oldSessions.getOrNull(oldIdx) ?: continue
            // Exact equality is tried first. Otherwise a session with the same startDateTime and
            // period is accepted, even if its other fields differ.
            var ni = newData.sessions.indexOfFirst { it == s }
            if (ni < 0) {
                ni = newData.sessions.indexOfFirst {
                    it.startDateTime == s.startDateTime && it.period == s.period
                }
            }
            if (ni >= 0) selectedSessionIndexes.add(ni)
        }
        // This fallback runs when no old session could be matched. It picks the new session whose
        // start is closest, in seconds, to the latest old selected start. For example, with an old
        // start of 1000 s and new starts of 900 s and 1200 s, the 900 s session wins (100 s
        // against 200 s). On a tie, the first such session wins. Without an old selection, the
        // last session is used.
        if (selectedSessionIndexes.isEmpty() && newData.sessions.isNotEmpty()) {
            val preferredStart = oldSel.mapNotNull { oldSessions.getOrNull(it)?.startDateTime }.maxOrNull()
            val idx = if (preferredStart != null) {
                newData.sessions.indices.minByOrNull { i ->
                    abs(newData.sessions[i].startDateTime.epochSecond - preferredStart.epochSecond)
                } ?: newData.sessions.lastIndex
            } else {
                newData.sessions.lastIndex
            }
            selectedSessionIndexes.add(idx)
        }
    }

    /**
     * Out-of-range indexes are ignored. remove here takes the Int as an element, not a position.
     * Toggling can leave the selection empty.
     */
    fun toggleSessionSelection(index: Int) {
        if (index !in data.sessions.indices) return
        if (selectedSessionIndexes.contains(index)) selectedSessionIndexes.remove(index)
        else selectedSessionIndexes.add(index)
    }

    /**
     * An index out of range leaves the selection empty.
     */
    fun selectOnlySession(index: Int) {
        selectedSessionIndexes.clear()
        if (index in data.sessions.indices) selectedSessionIndexes.add(index)
    }

    fun selectAllSessions() {
        selectedSessionIndexes.clear()
        selectedSessionIndexes.addAll(data.sessions.indices)
    }

    /** Основная выбранная сессия. */
    var selectedSessionIndex: Int
        get() = selectedSessionIndexes.minOrNull() ?: 0
        set(value) = selectOnlySession(value)

    /**
     * Stale indexes are skipped. Sorting by startDateTime keeps the combined series in time order,
     * whatever order the sessions were selected in.
     */
    val sessions: List<SessionInfo>
        get() {
            val list = data.sessions
            return selectedSessionIndexes.mapNotNull { list.getOrNull(it) }.sortedBy { it.startDateTime }
        }

    val session: SessionInfo? get() = sessions.firstOrNull()

    private fun buildCombined(): CombinedSeries {
        val sel = sessions
        val chCount = channelSettings.size
        if (sel.isEmpty() || chCount == 0) {
            return CombinedSeries(
                LongArray(0),
                List(chCount) { DoubleArray(0) },
                IntArray(0),
                List(chCount) { BooleanArray(0) }
            )
        }
        // A session's point count is the length of its first data series, or measuresCount when it
        // has no rows. Other series are cut to this length or padded with NaN below.
        val perSessionSizes = IntArray(sel.size) { sIdx ->
            val info = sel[sIdx]
            val rows = data.data[info]
            val raw = rows?.firstOrNull()?.size ?: info.measuresCount.toInt()
            raw.coerceAtLeast(0)
        }
        var total = perSessionSizes.sum()
        // One gap point is added between each pair of neighbouring sessions. For example, sizes 3
        // and 4 give a total of 8, with the gap at index 3.
        if (sel.size > 1) total += sel.size - 1
        // With fewer than two points, the arrays keep that length, hold zeros and have no
        // boundaries. For example, one session with one measure gives time 0 and value 0.0.
        if (total < 2) {
            return CombinedSeries(
                LongArray(total),
                List(chCount) { DoubleArray(total) },
                IntArray(0),
                List(chCount) { BooleanArray(total) }
            )
        }
        val times = LongArray(total)
        val values = List(chCount) { DoubleArray(total) }
        val naFromDevice = List(chCount) { BooleanArray(total) }
        val boundaries = ArrayList<Int>(sel.size)
        var write = 0
        sel.forEachIndexed { sIdx, info ->
            val rows = data.data[info]
            val n = perSessionSizes[sIdx]
            for (j in 0 until n) {
                // Each point's time comes from the session's dateTimeForMeasureIndex, stored as
                // epoch milliseconds.
                times[write + j] = info.dateTimeForMeasureIndex(j.toLong()).toEpochMilli()
            }
            for (ci in 0 until chCount) {
                val channel = channelSettings[ci]
                // dataSeriesIndex chooses the series within the session's rows. A missing series
                // fills the session's stretch with NaN.
                val src = rows?.getOrNull(channel.dataSeriesIndex)
                val dst = values[ci]
                if (src != null) {
                    val copyLen = minOf(src.size, n)
                    for (j in 0 until copyLen) {
                        val v = src[j]
                        // Значения NA устройства заменяются на NaN, чтобы не попадать на график.
                        dst[write + j] = if (isChannelNA(v, data.deviceType, channel.deviceRawChannelIndex)) {
                            Double.NaN
                        } else {
                            v
                        }
                    }
                    for (j in copyLen until n) dst[write + j] = Double.NaN
                } else {
                    for (j in 0 until n) dst[write + j] = Double.NaN
                }
            }
            val devType = data.deviceType
            for (j in 0 until n) {
                val idx = write + j
                // Flags are set only after every channel of the row is filled, because these two
                // checks look across channels. Together they cover every NaN cell, so inside a
                // session each NaN cell gets true. abs(rv) <= MAX_VALUE rules out NaN and infinite
                // raw values. Cells that hold a value keep false.
                val rowHasAnyFinite = (0 until chCount).any { ci -> !values[ci][idx].isNaN() }
                val rowAllChannelsNa = chCount > 0 && (0 until chCount).all { ci -> values[ci][idx].isNaN() }
                for (ci in 0 until chCount) {
                    if (values[ci][idx].isNaN()) {
                        val channel = channelSettings[ci]
                        val src = rows?.getOrNull(channel.dataSeriesIndex)
                        naFromDevice[ci][idx] = when {
                            src != null && j < src.size -> {
                                val rv = src[j]
                                (abs(rv) <= Double.MAX_VALUE && isChannelNA(rv, devType, channel.deviceRawChannelIndex)) ||
                                    rowHasAnyFinite ||
                                    rowAllChannelsNa
                            }
                            else -> rowHasAnyFinite || rowAllChannelsNa
                        }
                    }
                }
            }
            write += n
            if (sIdx < sel.lastIndex) {
                // The gap point's time is the midpoint between this session's end and the next
                // one's start. For example, an end of 10000 ms and a next start of 20000 ms give
                // 15000. NaN breaks the line there, and false marks the point as a join.
                val nextStart = sel[sIdx + 1].startDateTime.toEpochMilli()
                val curEnd = info.endDateTime.toEpochMilli()
                times[write] = (curEnd + nextStart) / 2
                for (ci in 0 until chCount) {
                    values[ci][write] = Double.NaN
                    naFromDevice[ci][write] = false
                }
                boundaries.add(write)
                write++
            }
        }
        return CombinedSeries(times, values, boundaries.toIntArray(), naFromDevice)
    }

    /**
     * Returns null for any index outside the combined series.
     */
    fun timeAtIndex(i: Int): Instant? {
        val t = combinedTimes
        if (i !in t.indices) return null
        return Instant.ofEpochMilli(t[i])
    }

    /**
     * Returns the span of the combined times in whole seconds, including gaps between sessions,
     * and at least 1. For example, 0 to 2500 ms gives 2. It also returns 1 when there are fewer
     * than two points.
     */
    fun visibleTotalSeconds(): Long {
        val t = combinedTimes
        if (t.size < 2) return 1L
        return ((t.last() - t.first()) / 1000L).coerceAtLeast(1L)
    }

    /**
     * Returns -1 for an unknown display index. isDerivedChartChannel treats any negative raw index
     * as a derived channel.
     */
    fun rawDeviceChannelIndex(displayIdx: Int): Int =
        channelSettings.getOrNull(displayIdx)?.deviceRawChannelIndex ?: -1

    fun isDerivedChartChannel(displayIdx: Int): Boolean = rawDeviceChannelIndex(displayIdx) < 0

    /**
     * Derived channels use their stored unit. Device channels look the unit up in the given
     * language and fall back to the stored unit when the lookup is blank.
     */
    fun chartDisplayUnit(
        displayIdx: Int,
        language: AppLanguage = UiLanguagePrefs.language()
    ): String {
        val s = channelSettings.getOrNull(displayIdx) ?: return ""
        val raw = s.deviceRawChannelIndex
        if (raw < 0) return s.unit
        val u = displayChannelUnit(data.deviceType, raw, language)
        return u.ifBlank { s.unit }
    }

    /**
     * NaN and infinite values format as "n/a". Derived channels use the general precision
     * formatter, and device channels use the per-channel formatter.
     */
    fun formatChartChannelValue(displayIdx: Int, value: Double): String {
        if (!value.isFinite()) return "n/a"
        if (isDerivedChartChannel(displayIdx)) {
            return formatByDisplayPrecision(value)
        }
        return formatChannelValue(value, data.deviceType, rawDeviceChannelIndex(displayIdx))
    }

    /** Преобразование сырых данных канала в единицы отображения по типу устройства. */
    internal fun plotYTransform(displayIdx: Int): ChannelDisplayTransform =
        displayChannelTransform(data.deviceType, rawDeviceChannelIndex(displayIdx))

    /** Пороги из настроек каналов, пересчитанные в сырые единицы устройства. */
    internal fun deviceViolationThresholds(): List<HazardThreshold> {
        val byRaw = channelSettings.associateBy { it.deviceRawChannelIndex }
        return data.deviceType.uiChannelEntries().map { (raw, _) ->
            val s = byRaw[raw]
            if (s == null || !s.thresholdsOn) return@map HazardThreshold()
            val t = displayChannelTransform(data.deviceType, raw)
            HazardThreshold(
                lo = s.threshMin?.let { t.toRaw(it) },
                hi = s.threshMax?.let { t.toRaw(it) }
            )
        }
    }

    /** Дополнительный запас прокрутки по X (доля). */
    private fun overscrollFrac(): Float = 0f

    /**
     * With overscrollFrac at 0, start stays within [-10000, 10001 - range].
     */
    private fun clampStart(start: Float, range: Float): Float {
        val over = overscrollFrac()
        val maxTravel = 10000f
        val lo = -maxTravel - over
        val hi = maxTravel + (1f - range + over)
        return start.coerceIn(lo, hi)
    }

    val viewRange: Float get() = viewEnd - viewStart

    /**
     * The view fraction is scaled by pointCount - 1, truncated and clamped. For example,
     * pointCount 101 and viewStart 0.255 give index 25. viewEndIdx works the same way.
     */
    fun viewStartIdx(): Int {
        val s = viewStart.coerceAtLeast(0f)
        return (s * (pointCount - 1)).toInt().coerceIn(0, pointCount - 1)
    }

    fun viewEndIdx(): Int {
        val e = viewEnd.coerceAtMost(1f)
        return (e * (pointCount - 1)).toInt().coerceIn(0, pointCount - 1)
    }

    /** Сброс авто-масштаба X и всех виртуальных/фиксированных диапазонов Y. */
    fun autoZoom() {
        viewStart = 0f
        viewEnd = 1f
        // Clearing the maps returns every channel to its auto Y range with no offset.
        yViewMinByChannel.clear()
        yViewMaxByChannel.clear()
        yPanByChannel.clear()
    }

    /**
     * A factor below 1 zooms in. The range is kept between two points' worth (2 / pointCount) and
     * four times the data. The pivot keeps its screen fraction. For example, view 0–1, centerFrac
     * 0.5 and factor 0.5 give pivot 0.5 and a new view of 0.25–0.75.
     */
    fun zoom(factor: Float, centerFrac: Float) {
        val range = viewRange
        val minRange = 2f / pointCount.coerceAtLeast(2)
        /** 1 = весь ряд данных; больше 1 — отдаление за пределы данных по X. */
        val maxRange = 4f
        val newRange = (range * factor).coerceIn(minRange, maxRange)
        val pivot = viewStart + range * centerFrac.coerceIn(0f, 1f)
        val newStart = clampStart(pivot - newRange * centerFrac, newRange)
        viewStart = newStart
        viewEnd = newStart + newRange
    }

    /**
     * The range is kept. deltaFrac is a share of the whole data, not of the current view.
     */
    fun pan(deltaFrac: Float) {
        val range = viewRange
        val newStart = clampStart(viewStart + deltaFrac, range)
        viewStart = newStart
        viewEnd = newStart + range
    }

    /**
     * The screen fraction is mapped to a data fraction clamped to 0–1, then truncated to an index
     * clamped to the array. The result is in display units. It returns null for an unknown
     * channel, an empty array or a NaN point.
     */
    fun channelValueAtViewFrac(chIdx: Int, viewXFrac: Float): Double? {
        val vals = channels.getOrNull(chIdx) ?: return null
        if (vals.isEmpty() || pointCount < 2) return null
        val dataFrac = (viewStart + viewRange * viewXFrac.coerceIn(0f, 1f)).coerceIn(0f, 1f)
        val dataIdx = (dataFrac * (pointCount - 1)).toInt().coerceIn(0, vals.lastIndex)
        val raw = vals[dataIdx]
        if (raw.isNaN()) return null
        return plotYTransform(chIdx).toDisplay(raw)
    }

    /**
     * The same factor is applied on X and on Y for the given channels. Y is anchored at each
     * channel's value under the pointer.
     */
    fun zoomAt(factor: Float, viewXFrac: Float, channels: Collection<Int>) {
        zoom(factor, viewXFrac)
        zoomYAtViewX(factor, channels, viewXFrac)
    }

    /** Сдвиг вертикального вида: [deltaPlotFrac] — доля текущего диапазона Y. */
    fun panY(deltaPlotFrac: Float, channels: Collection<Int>) {
        if (deltaPlotFrac == 0f) return
        channels.forEach { idx ->
            val (yMin, yMax) = channelYRange(idx)
            // The shift is a share of the currently shown Y span. For example, a view of 0–50 with
            // deltaPlotFrac 0.1 moves by 5.
            val span = (yMax - yMin).coerceAtLeast(1e-9)
            val delta = span * deltaPlotFrac.toDouble()
            val storedMin = yViewMinByChannel[idx]
            val storedMax = yViewMaxByChannel[idx]
            // A fixed view moves both bounds and is clamped at once. Otherwise the offset
            // accumulates unclamped, and channelYRange clamps it on read.
            if (storedMin != null && storedMax != null) {
                val (newMin, newMax) = clampChannelYView(idx, storedMin + delta, storedMax + delta)
                yViewMinByChannel[idx] = newMin
                yViewMaxByChannel[idx] = newMax
            } else {
                yPanByChannel[idx] = (yPanByChannel[idx] ?: 0.0) + delta
            }
        }
    }

    /** Масштаб по Y вокруг значения канала в точке X плота (или середины диапазона, если значения нет). */
    fun zoomYAtViewX(
        factor: Float,
        channels: Collection<Int>,
        viewXFrac: Float
    ) {
        val xf = viewXFrac.coerceIn(0f, 1f)
        channels.forEach { idx ->
            val (yMin, yMax) = channelYRange(idx)
            // When no value exists at that X, the midpoint of the current Y range is used.
            val anchor = channelValueAtViewFrac(idx, xf) ?: ((yMin + yMax) / 2.0)
            zoomYAroundValue(idx, factor, anchor)
        }
    }

    /** Масштаб вертикальной оси вокруг доли высоты плота [pivotPlotFrac] (0 = низ, 1 = верх). */
    fun zoomY(factor: Float, channels: Collection<Int>, pivotPlotFrac: Float = 0.5f) {
        // For example, a range of 10–30 with pivot 0.25 gives anchor 15.
        val pivotFrac = pivotPlotFrac.coerceIn(0f, 1f).toDouble()
        channels.forEach { idx ->
            val (yMin, yMax) = channelYRange(idx)
            val span = (yMax - yMin).coerceAtLeast(1e-9)
            val anchor = yMin + span * pivotFrac
            zoomYAroundValue(idx, factor, anchor)
        }
    }

    /**
     * The factor is limited to 0.05–20. Distances from the anchor are scaled, so the anchor stays
     * in place. For example, 0–100 with anchor 40 and f 0.5 gives 20–70. The result becomes a
     * fixed view, and any auto offset for the channel is dropped.
     */
    private fun zoomYAroundValue(idx: Int, factor: Float, anchorValue: Double) {
        val f = factor.toDouble().coerceIn(0.05, 20.0)
        val (yMin, yMax) = channelYRange(idx)
        val newMin = anchorValue - (anchorValue - yMin) * f
        val newMax = anchorValue + (yMax - anchorValue) * f
        val (clMin, clMax) = clampChannelYView(idx, newMin, newMax)
        yViewMinByChannel[idx] = clMin
        yViewMaxByChannel[idx] = clMax
        yPanByChannel.remove(idx)
    }

    /**
     * Let S be the auto span. Views are kept inside [autoMin − S/2, autoMax + S/2], with a span
     * from 1% to 400% of S. The span is first set around its midpoint, then shifted into the
     * window. Since the window is only 2S wide, the final span is at most 2S. For example, with
     * auto 0–100, a request for 120–220 becomes 50–150.
     */
    private fun clampChannelYView(idx: Int, yMin: Double, yMax: Double): Pair<Double, Double> {
        val (autoMin, autoMax) = channelAutoYRange(idx)
        val autoSpan = (autoMax - autoMin).coerceAtLeast(1e-9)
        /** Запас сверх авто-диапазона: вид не уходит далеко в пустое место, но zoom/pan работают. */
        val margin = autoSpan * 0.5
        val absMin = autoMin - margin
        val absMax = autoMax + margin
        val minSpan = autoSpan * 0.01
        val maxSpan = autoSpan * 4.0

        var lo = yMin
        // An inverted or empty request is turned into a tiny positive span before the span is
        // clamped.
        var hi = yMax.coerceAtLeast(lo + 1e-9)
        var span = (hi - lo).coerceIn(minSpan, maxSpan)
        val mid = (lo + hi) / 2.0
        lo = mid - span / 2.0
        hi = mid + span / 2.0

        if (lo < absMin) {
            hi += (absMin - lo)
            lo = absMin
        }
        if (hi > absMax) {
            lo -= (hi - absMax)
            hi = absMax
        }
        lo = lo.coerceAtLeast(absMin)
        hi = hi.coerceAtMost(absMax).coerceAtLeast(lo + minSpan)
        // This restores the minimum span if clamping at both window edges squeezed it.
        if (hi - lo < minSpan) {
            val c = ((lo + hi) / 2.0).coerceIn(absMin, absMax)
            lo = (c - minSpan / 2.0).coerceAtLeast(absMin)
            hi = (lo + minSpan).coerceAtMost(absMax)
        }
        return lo to hi.coerceAtLeast(lo + 1e-9)
    }

    /** Диапазон Y в единицах отображения. */
    fun channelYRange(idx: Int): Pair<Double, Double> {
        val storedMin = yViewMinByChannel[idx]
        val storedMax = yViewMaxByChannel[idx]
        // A fixed view is clamped again on every read, since the auto range moves when the data
        // changes. A corrected pair is written back, so this getter can change snapshot state.
        if (storedMin != null && storedMax != null) {
            val (clMin, clMax) = clampChannelYView(idx, storedMin, storedMax)
            if (clMin != storedMin || clMax != storedMax) {
                yViewMinByChannel[idx] = clMin
                yViewMaxByChannel[idx] = clMax
            }
            return clMin to clMax
        }
        // With no fixed view, the auto range is shifted by the stored offset and then clamped.
        val (autoMin, autoMax) = channelAutoYRange(idx)
        val pan = yPanByChannel[idx] ?: 0.0
        return clampChannelYView(idx, autoMin + pan, autoMax + pan)
    }

    /**
     * The range falls back to 0–1 when the channel has no settings, no points or only NaN values.
     * Min and max are taken on raw values, and each is passed through the display transform. The
     * span is at least 0.1, with 8% padding on each side. For example, 20–30 gives 19.2–30.8. Set
     * yMin or yMax values replace the auto bounds.
     */
    private fun channelAutoYRange(idx: Int): Pair<Double, Double> {
        val s = channelSettings.getOrNull(idx) ?: return 0.0 to 1.0
        val vals = channels.getOrNull(idx) ?: return 0.0 to 1.0
        if (vals.isEmpty()) return 0.0 to 1.0
        val finite = vals.filter { !it.isNaN() }
        if (finite.isEmpty()) return 0.0 to 1.0
        val transform = plotYTransform(idx)
        val rawMin = finite.min()
        val rawMax = finite.max()
        val dMin = transform.toDisplay(rawMin)
        val dMax = transform.toDisplay(rawMax)
        val span = (dMax - dMin).coerceAtLeast(0.1)
        val pad = span * 0.08
        var autoMin = dMin - pad
        var autoMax = dMax + pad
        var yMin = s.yMin ?: autoMin
        var yMax = (s.yMax ?: autoMax).coerceAtLeast(yMin + 1e-9)
        // When thresholds are on and set to fit the scale, the range widens to include the
        // threshold limits and then gets 4% more padding on each side.
        if (s.thresholdsOn && s.thresholdsFitYScale) {
            s.threshMin?.let { yMin = minOf(yMin, it) }
            s.threshMax?.let { yMax = maxOf(yMax, it) }
            val span2 = (yMax - yMin).coerceAtLeast(1e-9)
            val pad2 = span2 * 0.04
            yMin -= pad2
            yMax += pad2
        }
        return yMin to yMax
    }

    fun clearSessionSelection() {
        selectedSessionIndexes.clear()
    }

    /** Копирует только отображение (сглаживание, курсор, сетка, шрифты) для split-дубликатов. */
    fun copySplitDisplaySettingsFrom(template: ChartState) {
        smoothCurves = template.smoothCurves
        showCursor = template.showCursor
        cursorSnapToPoint = template.cursorSnapToPoint
        axisTextSizeSp = template.axisTextSizeSp
        cursorTextSizeSp = template.cursorTextSizeSp
        axisFractionDigits = template.axisFractionDigits
        xGridLines = template.xGridLines
        yGridLines = template.yGridLines
    }

    /** The display settings a split card takes from the shared state. */
    fun applySettingsFrom(template: ChartState) = copySplitDisplaySettingsFrom(template)

    /** Fits the view to the selected sessions, which the combined series now spans. */
    fun refreshEclerkGeometryFromSelectedSessions() = autoZoom()

    /** Set while the view follows the user's wheel; re-aiming the wheel clears it. */
    var wheelFollowedByUser by mutableStateOf(false)

    /** Seconds from the first point at a view fraction, following the point times. */
    private fun fracToSec(frac: Double): Double {
        val t = combinedTimes
        // With fewer than two points this is a plain proportion of visibleTotalSeconds.
        if (t.size < 2) return frac * visibleTotalSeconds()
        // The fraction is interpolated linearly between neighbouring point times, so gaps between
        // sessions count as time. For example, times of 0, 1000 and 3000 ms with frac 0.75 give
        // pos 1.5, which is 2000 ms, or 2.0 s. Outside 0–1, the first or last interval is
        // extrapolated.
        val pos = frac * (t.size - 1)
        val i = floor(pos).toInt().coerceIn(0, t.size - 2)
        val ms = t[i] + (t[i + 1] - t[i]) * (pos - i)
        return (ms - t[0]) / 1000.0
    }

    /** View fraction at a time given in seconds from the first point. */
    private fun secToFrac(sec: Double): Double {
        // This is the inverse of fracToSec. A linear scan finds the interval. For example, 2.0 s
        // over 0, 1000 and 3000 ms lands at i 1, giving pos 1.5 and frac 0.75. A zero-length
        // interval maps to its start index.
        val t = combinedTimes
        if (t.size < 2) return sec / visibleTotalSeconds()
        val ms = t[0] + sec * 1000.0
        var i = 0
        while (i < t.size - 2 && t[i + 1] < ms) i++
        val d = (t[i + 1] - t[i]).toDouble()
        val pos = if (d > 0.0) i + (ms - t[i]) / d else i.toDouble()
        return pos / (t.size - 1)
    }

    /** Start of the view, in seconds from the first point. */
    val phaseSec: Double get() = fracToSec(viewStart.toDouble())

    /** Length of the view in seconds. */
    val windowSec: Double get() = fracToSec(viewEnd.toDouble()) - fracToSec(viewStart.toDouble())

    /**
     * Sets the view to [windowSec] seconds from [phaseSec]. Each card already draws only its own
     * channel ([channelIndex]), so the channel needs no state here.
     */
    @Suppress("UNUSED_PARAMETER")
    fun animateWheelWindowSecAndChannel(channelIndex: Int, phaseSec: Double, windowSec: Int) {
        // Both bounds are set at once with no animation. phaseSec and windowSec here are the
        // parameters, not the properties of the same names.
        viewStart = secToFrac(phaseSec).toFloat()
        viewEnd = secToFrac(phaseSec + windowSec).toFloat()
    }

    companion object {
        /**
         * Обновляет данные на том же [ChartState], сохраняя вид X/Y.
         * Новое состояние создаётся, только если число каналов отличается.
         */
        fun syncOnlineData(
            existing: ChartState?,
            data: DeviceData,
            restored: List<ChannelChartSettings>
        ): ChartState {
            // The instance is reused when the channel count matches. replaceOnlineData keeps the
            // X/Y view and display settings but resets the selection to the last session. The
            // restored settings are not used in this branch.
            if (existing != null && existing.channelSettings.size == restored.size) {
                existing.replaceOnlineData(data)
                return existing
            }
            // Otherwise a new instance takes the restored settings merged with the existing
            // colours. Its view starts at the defaults.
            return ChartState(
                initialData = data,
                channelSettingsOverride = ChartChannelColors.mergeSettingsColors(
                    existing?.channelSettings,
                    restored
                )
            )
        }
    }
}

/**
 * Indices in [catalogSessions] of the sessions selected on the chart (matched by start and
 * period). Selected sessions missing from the catalog are skipped.
 */
fun ChartState.catalogIndicesFromChartSelection(catalogSessions: List<SessionInfo>): Set<Int> =
    sessions.mapNotNull { s ->
        catalogSessions.indexOfFirst { sessionInfoMatchesCatalog(it, s) }.takeIf { it >= 0 }
    }.toSet()
