package com.garvimex

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp
import com.garvimex.chart.PlotPoint
import com.garvimex.chart.PlotStrokeCmd
import com.garvimex.chart.buildPlotStrokeCommands
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.common.localeRU
import com.garvimex.device.ChannelDisplayTransform
import com.garvimex.reports.HazardThreshold
import com.garvimex.reports.violatesHazard
import com.garvimex.theme.DS
import com.garvimex.theme.LocalThemeIsDark
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.ceil

/** Отступ снизу под подписи и заголовок оси времени. */
internal const val PAD_BOTTOM = 54f

internal const val PAD_LEFT   = 56f
private const val PAD_RIGHT_SINGLE = 20f
private const val PAD_RIGHT_DUAL = 60f
private const val PAD_RIGHT_MULTI = 110f   // третья ось Y
internal const val PAD_TOP    = 12f

/** Цвет пунктира «нет данных». */
private fun chartGapDashColor(isDark: Boolean): Color =
    if (isDark) Color(0xFFA1A1AA).copy(alpha = 0.92f)
    else Color(0xFF64748B).copy(alpha = 0.88f)

/** Вертикаль курсора. */
private fun chartCursorVLineColor(isDark: Boolean): Color =
    if (isDark) Color(0xFF94A3B8).copy(alpha = 0.5f)
    else Color(0xFF94A3B8).copy(alpha = 0.42f)

/**
 * Пока возвращает модификатор без изменений.
 */
fun Modifier.chartSplitSharedCursorHost(
    chartState: ChartState,
    splitSharedCursor: Boolean = true,
): Modifier = this

@Composable
fun EclerkLineChart(
    chartState: ChartState,
    modifier: Modifier = Modifier,
    visibleChannels: Set<Int>? = null,
    splitSharedCursor: Boolean = false,
    onLayoutCoords: ((LayoutCoordinates) -> Unit)? = null,
) {
    val state = chartState
    // With fewer than two points there is no time span to draw. Later code divides by (pointCount
    // - 1), so the count must be at least 2.
    if (state.pointCount < 2 || state.sessions.isEmpty()) return

    // The selected-session list is copied with toList() so that the key compares by content.
    // Changing the selection then recomputes the indices.
    val channelIndices = remember(state, visibleChannels, state.selectedSessionIndexes.toList()) {
        state.channels.indices.filter { visibleChannels == null || it in visibleChannels }
    }
    if (channelIndices.isEmpty()) return

    val isDark = LocalThemeIsDark.current.value
    val plotFill = DS.chartPlotFill(isDark)
    val gridMinor = DS.chartGridMinor(isDark)
    val axisHeavy = DS.chartAxisHeavy(isDark)
    val axisTickFallback = DS.chartAxisTick(isDark)
    val cursorTimeColor = DS.chartCursorTime(isDark)
    val sessionBoundaryColor = DS.chartSessionBoundary(isDark)
    val cursorVLineColor = chartCursorVLineColor(isDark)

    // Инвалидатор для pointerInput — перезапускается при любом изменении порогов.
    val thresholdInvalidationKey = state.channelSettings.joinToString("|") { s ->
        "${s.thresholdsOn};${s.thresholdsFitYScale};${s.threshMinText};${s.threshMaxText}"
    }

    val textMeasurer = rememberTextMeasurer()
    val axisTextSizeSp = state.axisTextSizeSp
    val axisStyle = remember(axisTextSizeSp, isDark) { TextStyle(color = DS.chartAxisTick(isDark), fontSize = axisTextSizeSp.sp) }
    val cursorValueStyle = TextStyle(color = Color.White, fontSize = state.cursorTextSizeSp.sp)

    val lastDragX = remember(state) { mutableStateOf<Float?>(null) }
    val lastDragY = remember(state) { mutableStateOf<Float?>(null) }
    val lastClickMs = remember(state) { mutableStateOf(0L) }

    val appLang = LocalAppLanguage.current
    val displayUnitsEpoch by DisplayUnitsPrefs.version.collectAsState(0L)
    val deviceType = state.data.deviceType
    // The display-units epoch is a key so that changing unit preferences rebuilds every channel's
    // Y transform without changing the state object.
    val plotTransforms = remember(state, deviceType, channelIndices, displayUnitsEpoch) {
        channelIndices.associateWith { state.plotYTransform(it) }
    }
    val axisTimeLabel = I18n.string(appLang, TrKey.CHART_AXIS_TIME)

    // Одна ось слева (индекс 0), вторая справа (индекс 1), третья (индекс 2) —
    // крайней справа с расширенным правым отступом.
    val leftAxisIdx = channelIndices.first()
    val rightAxisIdx = channelIndices.getOrNull(1)
    val hasRightAxis = rightAxisIdx != null
    // Only the third visible channel gets an axis. A fourth or later channel is plotted but has no
    // scale or title of its own.
    val extraAxisIdx = channelIndices.drop(2).firstOrNull()
    val hasExtraAxis = extraAxisIdx != null
    val padRight = when {
        hasExtraAxis -> PAD_RIGHT_MULTI
        hasRightAxis -> PAD_RIGHT_DUAL
        else -> PAD_RIGHT_SINGLE
    }

    val totalSec = state.visibleTotalSeconds()
    // This is the visible window length in seconds, at least 1. For example, 3600 s total with
    // viewRange 0.25 gives 900 s, which selects the "HH:mm" format.
    val visibleSec = (totalSec * state.viewRange).toLong().coerceAtLeast(1L)
    val timeFmt = smartTimeFmt(visibleSec)

    Canvas(
        modifier = modifier
            .then(if (onLayoutCoords != null) Modifier.onGloballyPositioned(onLayoutCoords) else Modifier)
            .pointerInput(state, state.data, state.pointCount, thresholdInvalidationKey, channelIndices, padRight) {
                awaitPointerEventScope {
                    handleChartPointerEvents(padRight, state, channelIndices, lastDragX, lastDragY, lastClickMs)
                }
            },
    ) {
        // The width and height are kept at 1 px or more. The X and Y mappings below divide by
        // them, so a tiny canvas would otherwise give zero or negative scales.
        val plotW = (size.width  - PAD_LEFT - padRight).coerceAtLeast(1f)
        val plotH = (size.height - PAD_TOP  - PAD_BOTTOM).coerceAtLeast(1f)
        // pc - 1 is a divisor in every index-to-X mapping, so pc is kept at 2 or more.
        val pc = state.pointCount.coerceAtLeast(2)
        val startIdx = state.viewStartIdx()
        val endIdx   = state.viewEndIdx()
        val viewCount = (endIdx - startIdx).coerceAtLeast(1)
        // Больше двух точек на пиксель — прореживаем LTTB.
        val maxRenderPoints = (plotW * 2f).toInt().coerceAtLeast(200)
        val needsDownsample = viewCount > maxRenderPoints

        drawRect(
            color = plotFill,
            topLeft = Offset(PAD_LEFT, PAD_TOP),
            size    = Size(plotW, plotH),
        )

        // Есть ли у оси хотя бы одна конечная точка в окне. Подписи и заголовки
        // оси без данных не рисуются, осевые линии — всегда.
        val leftHasData = channelHasFiniteYInView(state, leftAxisIdx)
        // rightAxisIdx != null repeats hasRightAxis. It lets the compiler treat the index as
        // non-null in the call.
        val rightHasData = hasRightAxis && rightAxisIdx != null && channelHasFiniteYInView(state, rightAxisIdx)

        val ch0Range = state.channelYRange(leftAxisIdx)
        val ch1Range = if (rightAxisIdx != null) state.channelYRange(rightAxisIdx) else null
        // A value of 2 gives "%.2f". String.format takes the decimal separator from the default
        // locale.
        val axisFmt = "%.${state.axisFractionDigits}f"

        // Сетка по Y и двусторонние метки. Шаг подписей — yStep канала, если задан,
        // иначе yGridLines равных сегментов.
        val ch0ForAxis = state.channelSettings.getOrNull(leftAxisIdx)
        val ch1ForAxis = rightAxisIdx?.let { state.channelSettings.getOrNull(it) }
        // The left channel drives the shared grid when it has data, otherwise the right channel
        // does. With neither, the left range is still used so the grid lines are drawn.
        val yTicks = when {
            leftHasData -> buildYAxisTicks(
                min = ch0Range.first,
                max = ch0Range.second,
                step = ch0ForAxis?.yStep,
                fallbackCount = state.yGridLines,
            )
            rightHasData && ch1Range != null -> buildYAxisTicks(
                min = ch1Range.first,
                max = ch1Range.second,
                step = ch1ForAxis?.yStep,
                fallbackCount = state.yGridLines,
            )
            else -> buildYAxisTicks(
                min = ch0Range.first,
                max = ch0Range.second,
                step = ch0ForAxis?.yStep,
                fallbackCount = state.yGridLines,
            )
        }

        // Линии сетки рисуются всегда, даже если данных нет.
        yTicks.forEach { tick ->
            val frac = tick.fraction
            // Fraction 0 is the bottom edge of the plot and 1 is the top, because canvas Y grows
            // downward.
            val y = PAD_TOP + plotH * (1f - frac)
            drawLine(gridMinor, Offset(PAD_LEFT, y),
                Offset(PAD_LEFT + plotW, y), strokeWidth = 1f)

            if (leftHasData) {
                val v0 = tick.value
                val s = axisFmt.format(v0)
                val lbl0 = textMeasurer.measure(s, axisStyle.copy(color = ch0ForAxis?.color ?: axisTickFallback))
                drawText(lbl0, topLeft = Offset(PAD_LEFT - lbl0.size.width - 5f, y - lbl0.size.height / 2f))
            }
            val r1 = ch1Range
            if (r1 != null && rightHasData) {
                // При левой оси значения правой шкалы интерполируются по frac,
                // иначе тики уже построены по правому диапазону.
                val v1 = if (leftHasData) {
                    // For a right range of 0..100, a tick at frac 0.25 is labelled 25. The value
                    // is placed at the left tick's height.
                    r1.first + (r1.second - r1.first) * frac
                } else {
                    tick.value
                }
                val s = axisFmt.format(v1)
                val lbl1 = textMeasurer.measure(s, axisStyle.copy(color = ch1ForAxis?.color ?: axisTickFallback))
                drawText(lbl1, topLeft = Offset(PAD_LEFT + plotW + 5f, y - lbl1.size.height / 2f))
            }
        }

        // Метки времени по X; повторяющаяся подряд подпись пропускается.
        // На коротких окнах (до 30 с и до 120 с) меток меньше.
        val xGridCount = when {
            visibleSec <= 30L -> 4
            visibleSec <= 120L -> 5
            else -> state.xGridLines
        }
        var lastTimeLabel: String? = null
        for (i in 0..xGridCount) {
            val frac = i.toFloat() / xGridCount
            val x = PAD_LEFT + plotW * frac

            drawLine(gridMinor, Offset(x, PAD_TOP),
                Offset(x, PAD_TOP + plotH), strokeWidth = 1f)

            val dataFrac = state.viewStart + state.viewRange * frac
            // This maps the grid fraction to a point index. With pc = 101, viewStart 0.2 and
            // viewRange 0.5, frac 0.5 gives dataFrac 0.45 and index 45.
            val dataIdx = (dataFrac * (pc - 1)).toInt().coerceIn(0, pc - 1)
            val instant = state.timeAtIndex(dataIdx) ?: continue
            val label = fmtTime(instant, timeFmt)
            // The label is compared only with the last label drawn. The grid line above is drawn
            // regardless.
            if (label == lastTimeLabel) continue
            lastTimeLabel = label
            val tLbl = textMeasurer.measure(label, axisStyle)
            val timeLabelX = x - tLbl.size.width / 2f
            drawText(tLbl, topLeft = Offset(timeLabelX, PAD_TOP + plotH + 4f))
        }

        // Жирные оси: левая и нижняя всегда, правая — только если есть второй канал.
        drawLine(axisHeavy, Offset(PAD_LEFT, PAD_TOP),
            Offset(PAD_LEFT, PAD_TOP + plotH), strokeWidth = 2f)
        drawLine(axisHeavy, Offset(PAD_LEFT, PAD_TOP + plotH),
            Offset(PAD_LEFT + plotW, PAD_TOP + plotH), strokeWidth = 2f)
        if (hasRightAxis) {
            drawLine(axisHeavy, Offset(PAD_LEFT + plotW, PAD_TOP),
                Offset(PAD_LEFT + plotW, PAD_TOP + plotH), strokeWidth = 2f)
        }

        // Заголовки осей над областью графика (имя канала + единицы): слева —
        // первый канал, справа — второй, крайний правый — третий. Заголовок
        // рисуется только когда у канала есть конечные точки в окне.
        val leftS = state.channelSettings.getOrNull(leftAxisIdx)
        if (leftS != null && leftHasData) {
            val u = state.chartDisplayUnit(leftAxisIdx, appLang)
            val txt = "${leftS.plotChannelName} ($u)"
            val m = textMeasurer.measure(txt, axisStyle.copy(color = leftS.color))
            drawText(m, topLeft = Offset(PAD_LEFT + 4f, PAD_TOP - m.size.height - 2f))
        }
        val rightAxis = rightAxisIdx
        if (rightAxis != null) {
            val rightS = state.channelSettings.getOrNull(rightAxis)
            if (rightS != null && rightHasData) {
                val u = state.chartDisplayUnit(rightAxis, appLang)
                val txt = "${rightS.plotChannelName} ($u)"
                val m = textMeasurer.measure(txt, axisStyle.copy(color = rightS.color))
                drawText(m, topLeft = Offset(
                    PAD_LEFT + plotW - m.size.width - 4f,
                    PAD_TOP - m.size.height - 2f,
                ))
            }
        }
        // Третья ось Y (только если каналов больше двух). Рисуется только для видимого
        // канала с данными в окне.
        val extraAxis = extraAxisIdx
        if (extraAxis != null) {
            val extraHasData = channelHasFiniteYInView(state, extraAxis)
            state.channelSettings.getOrNull(extraAxis)?.let { extraS ->
                if (extraS.visible && extraHasData) {
                    val u = state.chartDisplayUnit(extraAxis, appLang)
                    val title = "${extraS.plotChannelName} ($u)"
                    // The third axis sits 48 px right of the plot, inside the 110 px right padding
                    // reserved for it.
                    val titleX = PAD_LEFT + plotW + 48f
                    val tm = textMeasurer.measure(title, axisStyle.copy(color = extraS.color))
                    drawText(tm, topLeft = Offset(titleX, PAD_TOP - tm.size.height - 2f))
                    // Тики третьей оси строятся по её собственному диапазону и шагу.
                    val extraRange = state.channelYRange(extraAxis)
                    val extraStep = state.channelSettings.getOrNull(extraAxis)?.yStep
                    val extraTicks = buildYAxisTicks(
                        min = extraRange.first,
                        max = extraRange.second,
                        step = extraStep,
                        fallbackCount = state.yGridLines,
                    )
                    val tx = PAD_LEFT + plotW + 48f
                    for (tick in extraTicks) {
                        val y = PAD_TOP + plotH * (1f - tick.fraction)
                        val s = axisFmt.format(tick.value)
                        val lbl = textMeasurer.measure(s, axisStyle.copy(color = extraS.color))
                        drawText(lbl, topLeft = Offset(tx, y - lbl.size.height / 2f))
                    }
                }
            }
        }

        // Подпись оси времени (по центру под осью X).
        val xm = textMeasurer.measure(axisTimeLabel, axisStyle)
        drawText(xm, topLeft = Offset(PAD_LEFT + plotW / 2f - xm.size.width / 2f, PAD_TOP + plotH + 20f))

        // Легенда внутри области графика (сверху слева): по плашке на видимый канал
        // в один ряд; не помещающиеся по ширине плашки пропускаются.
        var lx = PAD_LEFT + 6f
        val ly = PAD_TOP + 3f
        // The legend font is 1 sp smaller than the axis font, but never below 9 sp.
        val legendStyle = axisStyle.copy(fontSize = (axisStyle.fontSize.value - 1f).coerceAtLeast(9f).sp)
        for (idx in channelIndices) {
            val s = state.channelSettings.getOrNull(idx) ?: continue
            if (!s.visible) continue
            val unit = state.chartDisplayUnit(idx, appLang)
            val label = "${s.name} ($unit)"
            val measured = textMeasurer.measure(label, legendStyle.copy(color = Color.White))
            val w = measured.size.width + 8f
            // This uses continue rather than break, so a shorter label that comes later can still
            // fit.
            if (lx + w > PAD_LEFT + plotW) continue
            drawRect(
                color = s.color.copy(alpha = 0.88f),
                topLeft = Offset(lx, ly),
                size = Size(w, measured.size.height + 2f),
            )
            drawText(measured, topLeft = Offset(lx + 4f, ly + 1f))
            lx += w + 4f
        }

        // Кривые — с обрезкой по области графика.
        // NaN в значениях — «нет данных»: путь режется на сегменты, чтобы кривая
        // не тянулась линией через провал.
        clipRect(
            left = PAD_LEFT, top = PAD_TOP,
            right = PAD_LEFT + plotW, bottom = PAD_TOP + plotH,
        ) {
            // Пунктир «нет данных» каждого канала сдвигается по Y на свою дорожку,
            // чтобы пунктиры разных каналов не сливались. Шаг дорожки — 11 px.
            val gapLaneCount = channelIndices.size.coerceAtLeast(1)
            val gapLaneStepPx = 11f

            channelIndices.forEachIndexed { laneIdx, chIdx ->
                val values = state.channels.getOrNull(chIdx) ?: return@forEachIndexed
                val s = state.channelSettings.getOrNull(chIdx) ?: return@forEachIndexed
                if (!s.visible || values.isEmpty()) return@forEachIndexed

                // A channel array can be shorter than pointCount. The window end is clamped to its
                // last index.
                val clampedEnd = endIdx.coerceAtMost(values.size - 1)

                // Индексы точек видимого окна, при необходимости прореженные LTTB
                // по каждому непрерывному сегменту.
                val renderIndices = if (needsDownsample && clampedEnd > startIdx) {
                    // The extra 16 slots allow for the two-point minimum per segment, which can
                    // push the total past the budget.
                    val out = ArrayList<Int>(maxRenderPoints + 16)
                    var segStart = -1
                    val targetTotal = maxRenderPoints.coerceAtLeast(2)
                    for (i in startIdx..clampedEnd) {
                        val isValid = !values[i].isNaN()
                        if (isValid && segStart < 0) segStart = i
                        // A segment closes on the first NaN after valid values or at the window
                        // end. When it closes on a NaN, it ends one point earlier.
                        if (!isValid || i == clampedEnd) {
                            if (segStart >= 0) {
                                val segEnd = if (!isValid) i - 1 else i
                                if (segEnd >= segStart) {
                                    // Бюджет точек делится между сегментами пропорционально длине,
                                    // не меньше двух точек на сегмент.
                                    val segLen = segEnd - segStart + 1
                                    // The multiplication is done in Long to avoid Int overflow.
                                    // For example, a budget of 600 and a segment of 3000 points in
                                    // a 10000-point window gives 180.
                                    val allocated =
                                        ((targetTotal.toLong() * segLen) /
                                            (clampedEnd - startIdx + 1)).toInt()
                                    val segBudget = allocated.coerceAtLeast(2)
                                    if (segLen > segBudget) {
                                        for (k in lttbDownsample(values, segStart, segEnd, segBudget)) out.add(k)
                                    } else {
                                        for (k in segStart..segEnd) out.add(k)
                                    }
                                }
                            }
                            segStart = -1
                        }
                    }
                    out.toIntArray()
                } else {
                    IntArray((clampedEnd - startIdx + 1).coerceAtLeast(0)) { startIdx + it }
                }
                val (yMin, yMax) = state.channelYRange(chIdx)
                val yRange = (yMax - yMin)
                val transform = plotTransforms.getValue(chIdx)

                // Values are mapped from display units to canvas Y and clamped to the plot band.
                // Out-of-scale points therefore sit on the top or bottom edge instead of leaving
                // it.
                fun valueToY(v: Double): Float =
                    (PAD_TOP + plotH * (1f - ((v - yMin) / yRange)))
                        .toFloat().coerceIn(PAD_TOP, PAD_TOP + plotH)
                fun idxToX(i: Int): Float {
                    // This maps a global index fraction into the view. With pc = 101, i = 50,
                    // viewStart 0.25 and viewRange 0.5, the point lands at the plot centre. Points
                    // outside the view map outside the plot and are cut by the clip.
                    val g = i.toFloat() / (pc - 1)
                    val fracInView = (g - state.viewStart) / state.viewRange
                    return PAD_LEFT + plotW * fracInView
                }

                // Y пунктира — середина между минимумом и максимумом видимых значений
                // (или середина шкалы, если их нет), плюс смещение дорожки канала,
                // центрированное относительно всех дорожек.
                val laneOffsetPx = (laneIdx - (gapLaneCount - 1) / 2f) * gapLaneStepPx
                val gapDash = PathEffect.dashPathEffect(floatArrayOf(10f, 6f), 0f)
                val finiteInView = ArrayList<Double>(32)
                for (ii in startIdx..clampedEnd) {
                    val vv = values[ii]
                    // Values are converted with the channel transform because yMin/yMax and
                    // valueToY work in display units.
                    if (!vv.isNaN()) finiteInView.add(transform.toDisplay(vv))
                }
                val gapDataY = when {
                    finiteInView.isEmpty() -> (yMin + yMax) / 2.0
                    else -> {
                        val lo = finiteInView.minOrNull()!!
                        val hi = finiteInView.maxOrNull()!!
                        (lo + hi) / 2.0
                    }
                }
                val gapLaneY = valueToY(gapDataY) + laneOffsetPx

                // Пунктирные отрезки «нет данных» по маске NaN от устройства.
                run {
                    // Only the device's no-data mask produces dashes. Other NaN values just break
                    // the curve.
                    val gapMask = state.channelNaFromDevice.getOrNull(chIdx)
                    if (gapMask != null) {
                        var gi = startIdx
                        while (gi <= clampedEnd) {
                            if (!gapMask[gi]) { gi++; continue }
                            val gs = gi
                            while (gi <= clampedEnd && gapMask[gi]) gi++
                            val ge = gi - 1
                            val x0 = idxToX(gs)
                            val x1 = idxToX(ge)
                            drawLine(
                                color = chartGapDashColor(isDark),
                                start = Offset(x0, gapLaneY),
                                end = Offset(x1, gapLaneY),
                                strokeWidth = 2f,
                                pathEffect = gapDash,
                            )
                        }
                    }
                }

                // Горизонтальные пороги. Слои: линии порогов → сам path → маркеры переходов.
                // Здесь только линии порогов.
                if (s.thresholdsOn) {
                    val tDash = PathEffect.dashPathEffect(floatArrayOf(10f, 5f), 0f)
                    val plotTop = PAD_TOP
                    val plotBottom = PAD_TOP + plotH
                    fun drawThresholdLine(t: Double) {
                        // A threshold outside the scale is skipped. So is one landing exactly on
                        // the plot's top or bottom edge, so that it does not overlay the border.
                        if (t < yMin || t > yMax) return
                        val ty = valueToY(t)
                        if (ty <= plotTop || ty >= plotBottom) return
                        drawLine(s.color.copy(alpha = 0.75f), Offset(PAD_LEFT, ty), Offset(PAD_LEFT + plotW, ty),
                            strokeWidth = 1.5f, pathEffect = tDash)
                    }
                    s.threshMin?.let(::drawThresholdLine)
                    s.threshMax?.let(::drawThresholdLine)
                }

                // Путь строится по renderIndices; NaN и границы сеансов разрывают сегменты.
                val path = Path()
                val segment = ArrayList<Offset>(renderIndices.size)
                val sessionBoundaries = state.sessionBoundaryIndices
                var prevPlotIdx = -1
                for (i in renderIndices) {
                    val v = values[i]
                    if (v.isNaN()) {
                        path.appendPlotStrokeSegment(segment, state.smoothCurves)
                        segment.clear()
                        prevPlotIdx = -1
                    } else {
                        // A session boundary also splits the curve, so two sessions are never
                        // joined by a line even when no NaN lies between them.
                        if (prevPlotIdx >= 0 && hasSessionBoundaryBetween(sessionBoundaries, prevPlotIdx, i)) {
                            path.appendPlotStrokeSegment(segment, state.smoothCurves)
                            segment.clear()
                        }
                        segment.add(Offset(idxToX(i), valueToY(transform.toDisplay(v))))
                        prevPlotIdx = i
                    }
                }
                path.appendPlotStrokeSegment(segment, state.smoothCurves)
                drawPath(path, s.color, style = Stroke(width = 2f, cap = StrokeCap.Round))

                // Маркеры переходов через порог: перебираются все точки видимого окна
                // (не только renderIndices). Статус сравнивается с предыдущей не-NaN
                // точкой; если её нет, перехода нет. NaN пропускаются.
                if (s.thresholdsOn) {
                    val t = HazardThreshold(s.threshMin, s.threshMax)
                    if (t.lo != null || t.hi != null) {
                        // This loop runs over the full window, not renderIndices, so a crossing
                        // dropped by LTTB still gets a marker.
                        for (i in startIdx..endIdx.coerceAtMost(values.size - 1)) {
                            if (values[i].isNaN()) continue
                            val curViol = isViolated(t, transform, values[i])
                            var prev = i - 1
                            // The search for a previous point may go left of the window. A
                            // crossing at the first visible point is therefore still detected.
                            while (prev >= 0 && values[prev].isNaN()) prev--
                            val prevViol = if (prev >= 0) isViolated(t, transform, values[prev]) else curViol
                            if (curViol == prevViol) continue
                            val x = idxToX(i)
                            val y = valueToY(transform.toDisplay(values[i]))
                            // Маркер: белая подложка → цветная обводка → полупрозрачная точка в центре.
                            drawCircle(Color.White, radius = 7f, center = Offset(x, y))
                            drawCircle(s.color, radius = 6f, center = Offset(x, y),
                                style = Stroke(width = 2.5f))
                            drawCircle(s.color.copy(alpha = 0.3f), radius = 3f,
                                center = Offset(x, y))
                        }
                    }
                }
            }
        }

        // Тонкие пунктирные вертикали на границах сеансов, с той же обрезкой по области графика.
        val boundaries = state.sessionBoundaryIndices
        if (boundaries.isNotEmpty()) {
            clipRect(left = PAD_LEFT, top = PAD_TOP,
                right = PAD_LEFT + plotW, bottom = PAD_TOP + plotH) {
                val boundaryDash = PathEffect.dashPathEffect(floatArrayOf(4f, 4f), 0f)
                for (bi in boundaries) {
                    // This uses the same index-to-X mapping as the curves. Boundaries outside the
                    // view are skipped.
                    val frac = bi.toFloat() / (pc - 1)
                    val xFrac = (frac - state.viewStart) / state.viewRange
                    if (xFrac < 0f || xFrac > 1f) continue
                    val x = PAD_LEFT + plotW * xFrac
                    drawLine(
                        color = sessionBoundaryColor,
                        start = Offset(x, PAD_TOP),
                        end = Offset(x, PAD_TOP + plotH),
                        strokeWidth = 1f,
                        pathEffect = boundaryDash,
                    )
                }
            }
        }

        // Курсор: вертикаль + метка времени + значения каналов.
        val cf = state.cursorFrac
        // The cursor is drawn last so that it sits above everything else. With no cursor position,
        // or when the cursor is hidden, drawing ends here.
        if (cf == null || !state.showCursor) return@Canvas
        val dataFracRaw = (state.viewStart + state.viewRange * cf).coerceIn(0f, 1f)
        // The cursor fraction is mapped to a data index the same way as the X labels. The fraction
        // is clamped first so the index stays within 0..pc-1.
        val dataIdx = (dataFracRaw * (pc - 1)).toInt().coerceIn(0, pc - 1)
        // С привязкой к точке — X ближайшего индекса, иначе — позиция курсора.
        val cx = if (state.cursorSnapToPoint) {
            // When snapping, X is recomputed from the index, so the line sits exactly on a data
            // point rather than under the pointer.
            val snappedFrac = dataIdx.toFloat() / (pc - 1)
            val snappedXFrac = (snappedFrac - state.viewStart) / state.viewRange
            PAD_LEFT + plotW * snappedXFrac
        } else {
            PAD_LEFT + plotW * cf
        }

        // Пунктирная вертикаль 1 px.
        drawLine(
            color = cursorVLineColor,
            start = Offset(cx, PAD_TOP),
            end = Offset(cx, PAD_TOP + plotH),
            strokeWidth = 1f,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 7f)),
        )

        // Метка времени внизу в отдельном формате.
        val instant = state.timeAtIndex(dataIdx) ?: return@Canvas
        val timeStr = fmtTime(instant, "dd.MM HH:mm:ss")
        val timeLbl = textMeasurer.measure(timeStr, axisStyle.copy(color = cursorTimeColor))
        // The time label is centred on the cursor but kept within the plot's horizontal span.
        val cursorTimeLabelX = (cx - timeLbl.size.width / 2f).coerceIn(
            PAD_LEFT,
            (PAD_LEFT + plotW - timeLbl.size.width).coerceAtLeast(PAD_LEFT),
        )
        drawText(timeLbl, topLeft = Offset(cursorTimeLabelX, PAD_TOP + plotH + 26f))

        // Значения видимых каналов столбиком сверху: "имя: значение единица" на плашке
        // цвета канала, NaN — «n/a». Плашки справа от курсора, пока он левее 65 % ширины,
        // иначе слева. Для не-NaN значений на линии рисуется цветная точка с белым центром.
        var labelY = PAD_TOP + 4f
        // Labels go right of the cursor while it is left of 65 % of the width, otherwise to its
        // left.
        val labelOnRight = cx < PAD_LEFT + plotW * 0.65f
        val naText = "n/a"
        channelIndices.forEach { chIdx ->
            val values = state.channels.getOrNull(chIdx) ?: return@forEach
            val s = state.channelSettings.getOrNull(chIdx) ?: return@forEach
            // A channel shorter than the cursor index gets no label at all, rather than "n/a".
            if (!s.visible || dataIdx >= values.size) return@forEach
            val v = values[dataIdx]
            val labelText = if (v.isNaN()) {
                "${s.plotChannelName}: $naText"
            } else {
                val vStr = state.formatChartChannelValue(chIdx, v)
                val u = state.chartDisplayUnit(chIdx, appLang)
                "${s.plotChannelName}: $vStr $u"
            }
            val measured = textMeasurer.measure(labelText, cursorValueStyle)
            val bgXRaw = if (labelOnRight) cx + 6f else cx - measured.size.width - 8f
            // The label is kept 4 px inside both plot edges.
            val bgX = bgXRaw.coerceIn(
                PAD_LEFT + 4f,
                (PAD_LEFT + plotW - measured.size.width - 4f).coerceAtLeast(PAD_LEFT + 4f),
            )
            drawRect(
                color = s.color.copy(alpha = 0.88f),
                topLeft = Offset(bgX - 3f, labelY - 2f),
                size = Size(measured.size.width + 6f, measured.size.height + 4f),
            )
            drawText(measured, topLeft = Offset(bgX, labelY))
            // Labels stack downward, each 6 px below the previous one.
            labelY += measured.size.height + 6f

            // Точка значения на линии (только если не NaN), через ту же Y-трансформацию, что и путь.
            if (!v.isNaN()) {
                val (yMin, yMax) = state.channelYRange(chIdx)
                val yRange = (yMax - yMin)
                val valUnit = plotTransforms.getValue(chIdx).toDisplay(v)
                // This is the same mapping and clamp as valueToY, so the dot lies on the drawn
                // curve.
                val rawYFrac = (valUnit - yMin) / yRange
                val py = (PAD_TOP + plotH * (1.0 - rawYFrac))
                    .toFloat()
                    .coerceIn(PAD_TOP, PAD_TOP + plotH)
                drawCircle(color = s.color, radius = 5f, center = Offset(cx, py))
                drawCircle(color = Color.White, radius = 2.5f, center = Offset(cx, py))
            }
        }
    }
}

// ── Helpers ──────────────────────────────────────────────────────────

private fun smartTimeFmt(durationSec: Long): String {
    // The thresholds are 10 minutes, 2 hours and 2 days. Shorter windows get finer time labels.
    return when {
        durationSec <= 600    -> "HH:mm:ss"
        durationSec <= 7200   -> "HH:mm"
        durationSec <= 172800 -> "dd HH:mm"
        else                  -> "dd.MM"
    }
}

private fun fmtTime(instant: Instant, pattern: String): String {
    // The formatter is built on every call and uses the system time zone, so labels follow the
    // device's zone.
    return DateTimeFormatter.ofPattern(pattern, localeRU)
        .withZone(ZoneId.systemDefault())
        .format(instant)
}

/**
 * Добавляет к пути команды ломаной [segment] ([Offset] в координатах холста),
 * сглаженной, если [smooth]. Пустой [segment] — ничего не делает.
 */
private fun Path.appendPlotStrokeSegment(
    segment: List<Offset>,
    smooth: Boolean,
) {
    if (segment.isEmpty()) return
    val pts = segment.map { PlotPoint(it.x, it.y) }
    for (c in buildPlotStrokeCommands(pts, smooth)) {
        when (c) {
            is PlotStrokeCmd.MoveTo -> moveTo(c.x, c.y)
            is PlotStrokeCmd.LineTo -> lineTo(c.x, c.y)
            is PlotStrokeCmd.CubicTo ->
                cubicTo(c.x1, c.y1, c.x2, c.y2, c.x, c.y)
        }
    }
}

/**
 * LTTB (Largest-Triangle-Three-Buckets) downsampling of [start]..[end] of [values] to
 * [threshold] ascending indices; the first and last points are kept. The values in the range
 * have no NaN.
 */
private fun lttbDownsample(values: DoubleArray, start: Int, end: Int, threshold: Int): IntArray {
    val n = end - start + 1
    if (threshold >= n) return IntArray(n) { start + it }
    if (threshold < 3) return intArrayOf(start, end)
    val out = IntArray(threshold)
    out[0] = start
    // The inner points are split into threshold - 2 buckets; each bucket keeps the point that
    // forms the largest triangle with the previous kept point and the next bucket's average.
    val bucketSize = (n - 2).toDouble() / (threshold - 2)
    var a = start
    for (b in 0 until threshold - 2) {
        val rangeStart = start + 1 + (b * bucketSize).toInt()
        val rangeEnd = (start + 1 + ((b + 1) * bucketSize).toInt()).coerceIn(rangeStart + 1, end)
        val nextStart = rangeEnd
        val nextEnd = (start + 1 + ((b + 2) * bucketSize).toInt()).coerceIn(nextStart + 1, end + 1)
        var avgX = 0.0
        var avgY = 0.0
        for (j in nextStart until nextEnd) {
            avgX += j
            avgY += values[j]
        }
        val cnt = nextEnd - nextStart
        avgX /= cnt
        avgY /= cnt
        val ax = a.toDouble()
        val ay = values[a]
        var maxArea = -1.0
        var maxIdx = rangeStart
        for (j in rangeStart until rangeEnd) {
            val area = abs((ax - avgX) * (values[j] - ay) - (ax - j) * (avgY - ay))
            if (area > maxArea) {
                maxArea = area
                maxIdx = j
            }
        }
        out[b + 1] = maxIdx
        a = maxIdx
    }
    out[threshold - 1] = end
    return out
}

/** Whether a session boundary lies strictly between [from] and [to] ([boundaries] ascending). */
private fun hasSessionBoundaryBetween(boundaries: IntArray, from: Int, to: Int): Boolean {
    if (boundaries.isEmpty()) return false
    val pos = boundaries.binarySearch(from + 1)
    // binarySearch gives the insertion point as -(point + 1) when the value is absent.
    val first = if (pos >= 0) pos else -(pos + 1)
    return first < boundaries.size && boundaries[first] < to
}

/**
 * Строит тики оси Y. Если задан конечный положительный [step] — значения, кратные шагу,
 * от [min] вверх до [max] (с запасом в полшага). Иначе — [fallbackCount] равных сегментов.
 */
private fun buildYAxisTicks(min: Double, max: Double, step: Double?, fallbackCount: Int): List<YTick> {
    // The range has a lower bound so that min == max does not cause a division by zero in the
    // fractions.
    val safeRange = (max - min).coerceAtLeast(1e-9)
    val safeStep = step?.takeIf { it.isFinite() && it > 0.0 }
    if (safeStep == null) {
        return (0..fallbackCount).map { i ->
            val frac = i.toFloat() / fallbackCount
            YTick(value = min + safeRange * frac, fraction = frac)
        }
    }
    val ticks = ArrayList<YTick>()
    // Начинаем с ближайшего к min значения, кратного step (вверх), и идём до max.
    var v = ceil(min / safeStep) * safeStep
    var guard = 0
    // The half-step slack keeps the top tick when repeated additions drift slightly past max. The
    // counter caps the list at 200 ticks for a tiny step.
    while (v <= max + safeStep * 0.5 && guard < 200) {
        val frac = ((v - min) / safeRange).toFloat().coerceIn(0f, 1f)
        ticks.add(YTick(value = v, fraction = frac))
        v += safeStep
        guard++
    }
    // The list is empty when the first multiple is already more than half a step above max. For
    // example, min 0.1, max 0.2 and step 1 give only the two end ticks.
    if (ticks.isEmpty()) {
        return listOf(YTick(min, 0f), YTick(max, 1f))
    }
    return ticks
}

/**
 * Нарушает ли значение порог. Значение сначала переводится Y-трансформацией канала
 * в display-единицы, в которых задан порог.
 */
private fun isViolated(t: HazardThreshold, transform: ChannelDisplayTransform, v: Double): Boolean =
    violatesHazard(t, transform.toDisplay(v))

/** Есть ли в видимом окне хотя бы одно не-NaN значение канала. */
private fun channelHasFiniteYInView(state: ChartState, chIdx: Int): Boolean {
    val vals = state.channels.getOrNull(chIdx) ?: return false
    if (vals.isEmpty()) return false
    val si = state.viewStartIdx()
    // The window end is clamped to the channel length. A window starting past the data reports no
    // data.
    val ei = state.viewEndIdx().coerceAtMost(vals.lastIndex)
    if (si > ei) return false
    for (i in si..ei) {
        if (!vals[i].isNaN()) return true
    }
    return false
}
