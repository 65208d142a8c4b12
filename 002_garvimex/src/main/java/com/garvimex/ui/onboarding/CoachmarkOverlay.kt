package com.garvimex.ui.onboarding

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.garvimex.I18n
import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.CoachmarkArrowEdge
import com.garvimex.theme.CoachmarkCard
import com.garvimex.theme.DS
import com.garvimex.theme.LocalThemeIsDark
import kotlin.math.roundToInt

/**
 * Tour overlay: a scrim with a "window" around the current step's target
 * ([CoachmarkController.targetBounds]) and a [CoachmarkCard] beside it. Drawn over the content
 * while the tour is active; clicks on the scrim do not reach the content, clicks inside the window
 * reach the control under it.
 *
 * A step for which [skipStep] returns true is skipped in the direction of the last move: back
 * after "Back", otherwise forward (past the last step the tour ends).
 * A target without measured bounds (not on screen) gets the card centred and no window.
 */
@Composable
fun <T : Any> CoachmarkOverlay(
    controller: CoachmarkController<T>,
    labels: CoachmarkOverlayLabels,
    skipStep: (CoachmarkStep<T>) -> Boolean = { false },
) {
    if (!controller.isActive) return
    val isDark = LocalThemeIsDark.current.value
    val stepIndex = controller.stepIndex
    val steps = controller.steps
    val step = controller.currentStep
    val skip = skipStep(step)

    // Index of the previous showing: tells whether this step was reached going back.
    var lastIndex by remember { mutableIntStateOf(stepIndex) }
    LaunchedEffect(stepIndex, skip) {
        val movingBack = stepIndex < lastIndex
        lastIndex = stepIndex
        if (skip) {
            if (movingBack && stepIndex > 0) controller.back() else controller.next()
        }
    }
    if (skip) return

    val density = LocalDensity.current
    val marginPx = with(density) { 16.dp.toPx() }
    val arrowPx = with(density) { 10.dp.toPx() }
    val holePadPx = with(density) { 6.dp.toPx() }
    val holeCornerPx = with(density) { 10.dp.toPx() }
    val ringPx = with(density) { 2.dp.toPx() }

    // Target bounds are in root coordinates; the overlay may not start at the root's origin.
    var origin by remember { mutableStateOf(Offset.Zero) }
    var rootSize by remember { mutableStateOf(IntSize.Zero) }
    val hole = controller.targetBounds[step.target]
        ?.translate(-origin.x, -origin.y)
        ?.inflate(holePadPx)
    val scrimColor = Color.Black.copy(alpha = if (isDark) 0.55f else 0.4f)
    val ringColor = DS.blue600
    val scrimInteraction = remember { MutableInteractionSource() }

    Box(
        Modifier
            .fillMaxSize()
            .onGloballyPositioned { coords ->
                origin = coords.positionInRoot()
                rootSize = coords.size
            },
    ) {
        // The scrim takes clicks through blockers around the window; the window has none.
        val w = rootSize.width.toFloat()
        val h = rootSize.height.toFloat()
        val blockers = if (hole == null) {
            listOf(Rect(0f, 0f, w, h))
        } else {
            listOf(
                Rect(0f, 0f, w, hole.top),
                Rect(0f, hole.bottom, w, h),
                Rect(0f, hole.top, hole.left, hole.bottom),
                Rect(hole.right, hole.top, w, hole.bottom),
            )
        }
        for (r in blockers) {
            if (r.width <= 0f || r.height <= 0f) continue
            Box(
                Modifier
                    .offset { IntOffset(r.left.roundToInt(), r.top.roundToInt()) }
                    .size(with(density) { r.width.toDp() }, with(density) { r.height.toDp() })
                    .clickable(interactionSource = scrimInteraction, indication = null, onClick = {}),
            )
        }
        Canvas(Modifier.fillMaxSize()) {
            if (hole == null) {
                drawRect(scrimColor)
            } else {
                val holePath = Path().apply { addRoundRect(RoundRect(hole, CornerRadius(holeCornerPx))) }
                clipPath(holePath, ClipOp.Difference) {
                    drawRect(scrimColor)
                }
                drawRoundRect(
                    color = ringColor,
                    topLeft = hole.topLeft,
                    size = hole.size,
                    cornerRadius = CornerRadius(holeCornerPx),
                    style = Stroke(ringPx),
                )
            }
        }

        // Card size including the arrow, and the arrow side it was measured with.
        var cardSize by remember { mutableStateOf(IntSize.Zero) }
        var measuredEdge by remember { mutableStateOf(CoachmarkArrowEdge.Top) }
        val layout = if (cardSize == IntSize.Zero || rootSize == IntSize.Zero) {
            null
        } else {
            // The layout adds the arrow itself, so it needs the card size without it.
            val arrowAcross = measuredEdge == CoachmarkArrowEdge.Left || measuredEdge == CoachmarkArrowEdge.Right
            val cardW = cardSize.width - if (arrowAcross) arrowPx else 0f
            val cardH = cardSize.height - if (arrowAcross) 0f else arrowPx
            if (hole == null) {
                CoachmarkLayoutResult(
                    x = (rootSize.width - cardW) / 2f,
                    y = (rootSize.height - cardH) / 2f,
                    arrowEdge = CoachmarkArrowEdge.Top,
                    arrowAlongPx = cardW / 2f,
                )
            } else {
                computeCoachmarkLayout(
                    highlight = hole,
                    rootW = rootSize.width.toFloat(),
                    rootH = rootSize.height.toFloat(),
                    cardW = cardW,
                    cardH = cardH,
                    margin = marginPx,
                    placement = controller.placementForTarget(step.target),
                )
            }
        }
        val edge = layout?.arrowEdge ?: CoachmarkArrowEdge.Top
        val isLast = stepIndex >= steps.lastIndex
        CoachmarkCard(
            stepLabel = labels.stepCounter(stepIndex + 1, steps.size),
            title = t(step.titleKey),
            body = t(step.bodyKey),
            progress = (stepIndex + 1f) / steps.size,
            skipLabel = labels.skip,
            backLabel = labels.back,
            nextLabel = if (isLast) labels.done else labels.next,
            showBack = stepIndex > 0,
            onSkip = { controller.dismiss() },
            onBack = { controller.back() },
            onNext = { controller.next() },
            isDark = isDark,
            arrowEdge = edge,
            arrowAlongPx = layout?.arrowAlongPx ?: 0f,
            modifier = Modifier
                .offset { IntOffset(layout?.x?.roundToInt() ?: 0, layout?.y?.roundToInt() ?: 0) }
                // Until the first measure the position is unknown, so the card stays invisible.
                .alpha(if (layout == null) 0f else 1f)
                .onSizeChanged {
                    cardSize = it
                    measuredEdge = edge
                },
        )
    }
}

/** Overlay labels for the Pro tour (PRO_ONB_*) in the current UI language. */
@Composable
fun rememberProCoachmarkLabels(): CoachmarkOverlayLabels = rememberCoachmarkLabels(
    stepCounter = TrKey.PRO_ONB_STEP_COUNTER,
    skip = TrKey.PRO_ONB_SKIP,
    back = TrKey.PRO_ONB_BACK,
    next = TrKey.PRO_ONB_NEXT,
    done = TrKey.PRO_ONB_DONE,
)

/** Overlay labels for the Simple mode tour (SIMPLE_ONB_*) in the current UI language. */
@Composable
fun rememberSimpleCoachmarkLabels(): CoachmarkOverlayLabels = rememberCoachmarkLabels(
    stepCounter = TrKey.SIMPLE_ONB_STEP_COUNTER,
    skip = TrKey.SIMPLE_ONB_SKIP,
    back = TrKey.SIMPLE_ONB_BACK,
    next = TrKey.SIMPLE_ONB_NEXT,
    done = TrKey.SIMPLE_ONB_DONE,
)

@Composable
private fun rememberCoachmarkLabels(
    stepCounter: TrKey,
    skip: TrKey,
    back: TrKey,
    next: TrKey,
    done: TrKey,
): CoachmarkOverlayLabels {
    val lang = LocalAppLanguage.current
    return remember(lang) {
        CoachmarkOverlayLabels(
            stepCounter = { stepNumber, totalSteps -> I18n.string(lang, stepCounter, stepNumber, totalSteps) },
            skip = I18n.string(lang, skip),
            back = I18n.string(lang, back),
            next = I18n.string(lang, next),
            done = I18n.string(lang, done),
        )
    }
}
