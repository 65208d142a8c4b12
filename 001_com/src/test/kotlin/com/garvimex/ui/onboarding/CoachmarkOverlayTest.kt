package com.garvimex.ui.onboarding

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import kotlinx.coroutines.Dispatchers
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * While a tour runs, the scrim takes the clicks, but the highlighted control still gets
 * its own (the Pro tours' first step highlights the banner with "exit demo").
 */
class CoachmarkOverlayTest {
    @Test
    fun aClickInsideTheHighlightReachesItsControlAndOneOnTheScrimDoesNot() {
        var highlighted = 0
        var other = 0
        val controller = CoachmarkController(
            listOf(CoachmarkStep("banner", TrKey.PRO_ONBOARDING_DEMO_BANNER, TrKey.PRO_ONBOARDING_EXIT_DEMO)),
        )
        val labels = CoachmarkOverlayLabels({ n, of -> "$n/$of" }, "skip", "back", "next", "done")
        val scene = ImageComposeScene(600, 400, density = Density(1f), coroutineContext = Dispatchers.Unconfined) {
            CompositionLocalProvider(LocalCoachmarkController provides controller) {
                Box(Modifier.fillMaxSize()) {
                    Box(Modifier.offset(20.dp, 20.dp).size(100.dp, 40.dp).coachmarkTarget("banner").clickable { highlighted++ })
                    Box(Modifier.offset(480.dp, 340.dp).size(100.dp, 40.dp).clickable { other++ })
                    CoachmarkOverlay(controller, labels)
                }
            }
        }
        try {
            var time = 0L
            fun frame() {
                Snapshot.sendApplyNotifications()
                time += 16_000_000L
                scene.render(time)
            }
            fun click(x: Float, y: Float) {
                scene.sendPointerEvent(PointerEventType.Press, Offset(x, y), button = PointerButton.Primary)
                scene.sendPointerEvent(PointerEventType.Release, Offset(x, y), button = PointerButton.Primary)
                frame()
            }
            controller.start()
            repeat(3) { frame() }

            click(70f, 40f)
            click(530f, 360f)
            assertEquals(1, highlighted)
            assertEquals(0, other)
        } finally {
            scene.close()
        }
    }
}
