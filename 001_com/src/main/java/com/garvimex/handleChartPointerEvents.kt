/*
 * Runs an endless loop that reads chart pointer events and turns them into ChartState calls: wheel
 * zoom on X or Y, drag panning, cursor tracking and double-click auto zoom. Drag anchors and the
 * last click time live in the caller's MutableState holders, so they persist from one event to the
 * next. Press sets the anchors, Move pans from them and moves them on, and Release and Exit clear
 * them.
 */
package com.garvimex

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isAltPressed
import androidx.compose.ui.input.pointer.isShiftPressed

internal suspend fun AwaitPointerEventScope.handleChartPointerEvents(
    padRight: Float,
    state: ChartState,
    channelIndices: List<Int>,
    lastDragX: MutableState<Float?>,
    lastDragY: MutableState<Float?>,
    lastClickMs: MutableState<Long>
) {
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull() ?: continue
        val pos = change.position
        // Plot area insets: 56 left, 12 top, 54 bottom, padRight on the right
        val w = size.width.toFloat() - PAD_LEFT - padRight
        val h = size.height.toFloat() - PAD_TOP - PAD_BOTTOM
        // Clamped to at least 1 so the divisions below never divide by zero or flip sign when the
        // view is smaller than its insets.
        val plotW = w.coerceAtLeast(1f)
        val plotH = h.coerceAtLeast(1f)
        val inPlot = pos.x in PAD_LEFT..(PAD_LEFT + plotW) && pos.y in PAD_TOP..(PAD_TOP + plotH)
        // Horizontal position as 0..1 across the plot, e.g. x = PAD_LEFT + plotW/4 gives 0.25;
        // points outside are clamped to the nearest edge.
        val frac = ((pos.x - PAD_LEFT) / plotW).coerceIn(0f, 1f)
        // Flipped so the bottom of the plot is 0 and the top is 1.
        val fracY = (1f - (pos.y - PAD_TOP) / plotH).coerceIn(0f, 1f)
        when (event.type) {
            PointerEventType.Scroll -> {
                // Falls back to horizontal scroll when the vertical delta is zero, so
                // horizontal-only wheels still zoom.
                val dy = change.scrollDelta.let { if (it.y != 0f) it.y else it.x }
                val shift = event.keyboardModifiers.let { it.isShiftPressed && !it.isAltPressed }
                val altNotShift = event.keyboardModifiers.let { it.isAltPressed && !it.isShiftPressed }
                if (inPlot) {
                    // Consumed only inside the plot, but the zoom below still runs for scrolls
                    // outside it, with frac clamped to an edge.
                    event.changes.forEach { it.consume() }
                }
                // Negative delta uses 0.8 and positive uses 1.25; since 0.8 × 1.25 = 1, one notch
                // each way cancels out. A zero delta does nothing.
                if (dy < 0) {
                    val factor = 0.8f
                    // Alt alone zooms Y at fracY, Shift alone calls zoom, and anything else,
                    // including both keys held, calls zoomAt.
                    when {
                        altNotShift -> state.zoomY(factor, channelIndices, fracY)
                        shift -> state.zoom(factor, frac)
                        else -> state.zoomAt(factor, frac, channelIndices)
                    }
                } else if (dy > 0) {
                    val factor = 1.25f
                    when {
                        altNotShift -> state.zoomY(factor, channelIndices, fracY)
                        shift -> state.zoom(factor, frac)
                        else -> state.zoomAt(factor, frac, channelIndices)
                    }
                }
            }
            PointerEventType.Move -> {
                state.cursorFrac = if (state.showCursor && inPlot) frac else null
                if (event.changes.any { it.pressed }) {
                    if (inPlot) {
                        event.changes.forEach { it.consume() }
                    }
                    if (inPlot) {
                        // Converts pixel travel to view units: moving 100 px left on a 500 px plot
                        // with viewRange 10 gives dx = 2.
                        lastDragX.value?.let { lastX ->
                            val dx = (lastX - pos.x) / plotW * state.viewRange
                            state.pan(dx)
                        }
                        lastDragY.value?.let { lastY ->
                            val dyFrac = (pos.y - lastY) / plotH
                            state.panY(dyFrac, channelIndices)
                        }
                    }
                    // Anchors move even outside the plot, so the next in-plot move pans only by
                    // its own step.
                    lastDragX.value = pos.x
                    lastDragY.value = pos.y
                }
            }
            PointerEventType.Press -> {
                lastDragX.value = pos.x
                lastDragY.value = pos.y
            }
            PointerEventType.Release -> {
                lastDragX.value = null
                lastDragY.value = null
                // Only a release inside the plot with no pointer still down counts as a click.
                if (!inPlot || event.changes.any { it.pressed }) continue
                val now = System.currentTimeMillis()
                // Two clicks within 400 ms call autoZoom; resetting to 0 keeps a quick third click
                // from firing it again.
                if (now - lastClickMs.value < 400L) {
                    state.autoZoom()
                    lastClickMs.value = 0L
                } else {
                    lastClickMs.value = now
                }
            }
            PointerEventType.Exit -> {
                // Hides the cursor and drops the anchors so a drag that left the chart cannot pan
                // from a stale point.
                state.cursorFrac = null
                lastDragX.value = null
                lastDragY.value = null
            }
        }
    }
}
