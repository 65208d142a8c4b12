package com.garvimex

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import com.garvimex.logging.AppLogger
import java.awt.Rectangle
import java.awt.Robot
import java.awt.Window
import javax.imageio.ImageIO
import javax.swing.RootPaneContainer
import kotlin.math.roundToInt

/**
 * Saves the chart area ([coords] is its position in the window, in pixels) as PNG in
 * `<root>/charts` ([StoragePaths.chartsDir]); the file name is [ReportExportNaming.defaultChartPngName]
 * for [chartLabel], with a number added on a clash. The shot is taken from the screen, so the window must
 * be visible. Returns the file path, or null if the area is unknown or the write failed.
 */
fun exportChartToImage(coords: LayoutCoordinates?, density: Float, chartLabel: String): String? {
    val c = coords?.takeIf { it.isAttached } ?: return null
    return try {
        val bounds = c.boundsInWindow()
        // The window that holds the chart is the focused one (the chart's own button was just
        // clicked), or else the first visible window.
        val window = Window.getWindows().firstOrNull { it.isShowing && it.isFocused }
            ?: Window.getWindows().firstOrNull { it.isShowing }
            ?: return null
        val origin = ((window as? RootPaneContainer)?.contentPane ?: window).locationOnScreen
        // Compose positions are in pixels; AWT screen positions are in pixels divided by the
        // display scale.
        val scale = density.takeIf { it > 0f } ?: 1f
        val rect = Rectangle(
            origin.x + (bounds.left / scale).roundToInt(),
            origin.y + (bounds.top / scale).roundToInt(),
            (bounds.width / scale).roundToInt().coerceAtLeast(1),
            (bounds.height / scale).roundToInt().coerceAtLeast(1),
        )
        val image = Robot().createScreenCapture(rect)
        val file = ReportExportNaming.uniqueFileIn(
            StoragePaths.chartsDir(),
            ReportExportNaming.defaultChartPngName(chartLabel),
        )
        if (!ImageIO.write(image, "png", file)) return null
        file.absolutePath
    } catch (e: Exception) {
        AppLogger.warn("ChartExport", "chart PNG export failed", e)
        null
    }
}
