package com.garvimex.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Единая радиус-шкала.
 *
 * Использовать вместо сырых `dp`/`RoundedCornerShape(N)` в композиции.
 */
object Radius {
    /** Большая карточка / блок (~12 dp). */
    val card: Dp = 12.dp

    /** Панель, диалог (~16 dp). */
    val panel: Dp = 16.dp

    /** Крупный диалог (~20 dp). */
    val dialog: Dp = 20.dp

    /** Чип / плашка фильтра (~8 dp). */
    val chip: Dp = 8.dp

    /** Кнопка / поле ввода поиска (~12 dp). */
    val control: Dp = 12.dp

    /** Форма «пилюля» (~24 dp). */
    val pill: Dp = 24.dp

    /** Маленький штрих-элемент. */
    val micro: Dp = 6.dp

    // ── Стандартные формы ──────────────────────────────────────
    val cardShape: RoundedCornerShape = RoundedCornerShape(card)
    /**
     * Each shape is built once from the Dp above it, so change the Dp rather than the shape.
     */
    val panelShape: RoundedCornerShape = RoundedCornerShape(panel)
    val dialogShape: RoundedCornerShape = RoundedCornerShape(dialog)
    val chipShape: RoundedCornerShape = RoundedCornerShape(chip)
    /**
     * control and card are both 12 dp but kept separate, so either can change without affecting
     * the other.
     */
    val controlShape: RoundedCornerShape = RoundedCornerShape(control)
    val pillShape: RoundedCornerShape = RoundedCornerShape(pill)
    val microShape: RoundedCornerShape = RoundedCornerShape(micro)
}
