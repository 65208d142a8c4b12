package com.garvimex.chart

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.garvimex.StoragePaths
import com.garvimex.exportChartToImage
import kotlinx.coroutines.delay
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * Save PNG (Chart screen) takes the chart's area from the screen, so it runs in a child JVM with a
 * window on its own Xvfb display; the test checks the file in `<root>/charts` holds the chart's pixels.
 */
class ChartPngExportTest {
    @Test
    fun savePngWritesTheChartAreaIntoTheChartsFolder() {
        val root = Files.createTempDirectory("charts-root").toFile()
        val display = ":" + (ServerSocket(0).use { it.localPort } % 400 + 100)
        val xvfb = ProcessBuilder("Xvfb", display, "-screen", "0", "800x600x24", "-nolisten", "tcp")
            .redirectErrorStream(true).redirectOutput(File(root, "xvfb.log")).start()
        try {
            Thread.sleep(1500)
            val java = File(System.getProperty("java.home"), "bin/java").path
            val child = ProcessBuilder(
                java, "-cp", System.getProperty("java.class.path"), "-Dskiko.renderApi=SOFTWARE",
                ChartWindow::class.java.name, root.path,
            ).also { it.environment()["DISPLAY"] = display }
                .redirectError(ProcessBuilder.Redirect.INHERIT).start()
            assertTrue(child.waitFor(90, TimeUnit.SECONDS), "chart window did not finish")
            val path = child.inputStream.bufferedReader().readLines().last { it.startsWith("PNG ") }.removePrefix("PNG ")

            val png = File(path)
            assertEquals(File(root, "charts").canonicalFile, png.parentFile.canonicalFile)
            val image = ImageIO.read(png)
            assertTrue(image.width in 150..250 && image.height in 150..250, "${image.width}x${image.height}")
            // The middle of the captured area is the chart's red line, not the window's background.
            val rgb = image.getRGB(image.width / 2, image.height / 2)
            assertTrue((rgb shr 16 and 0xFF) > 200 && (rgb and 0xFF) < 80, Integer.toHexString(rgb))
        } finally {
            xvfb.destroy()
            root.deleteRecursively()
        }
    }
}

/** The child: a window holding a 200×200 dp chart area, exported the way the Chart screen does. */
object ChartWindow {
    @JvmStatic
    fun main(args: Array<String>) {
        StoragePaths.setTestRootOverride(args[0])
        application {
            // Placed at the screen's corner: Xvfb has no window manager to move it elsewhere.
            val state = rememberWindowState(position = WindowPosition(0.dp, 0.dp))
            Window(onCloseRequest = ::exitApplication, state = state, title = "chart") {
                val coords = remember { mutableStateOf<LayoutCoordinates?>(null) }
                val density = LocalDensity.current.density
                Canvas(Modifier.size(200.dp).onGloballyPositioned { coords.value = it }) {
                    drawRect(Color.White)
                    drawLine(Color.Red, Offset(0f, size.height / 2), Offset(size.width, size.height / 2), 24f)
                }
                LaunchedEffect(Unit) {
                    delay(2000)
                    println("PNG " + exportChartToImage(coords.value, density, "chart"))
                    exitApplication()
                }
            }
        }
    }
}
