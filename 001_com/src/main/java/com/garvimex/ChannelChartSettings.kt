package com.garvimex

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.garvimex.theme.ChartChannelColors

/**
 * Настройки одного канала на графике: цвет, видимость, пороги и фиксированная шкала Y.
 *
 * [deviceRawChannelIndex] — сырой индекс канала устройства; у производных каналов (точка росы,
 * абсолютная влажность) он отрицательный. [dataSeriesIndex] — индекс ряда в данных сессии.
 * Пороги и шкала Y заданы в единицах отображения. Поля, которые меняет пользователь, —
 * состояние Compose, поэтому график перерисовывается при их изменении.
 */
@Stable
class ChannelChartSettings(
    color: Color,
    val name: String,
    val unit: String,
    val deviceRawChannelIndex: Int,
    val dataSeriesIndex: Int,
    /** Имя канала в заголовках осей, подписях курсора и сохранённой видимости. */
    val plotChannelName: String = name,
    /** Ключ сохранённого цвета канала ([ChartChannelColors]). */
    val colorKey: String = ChartChannelColors.channelColorKey(deviceRawChannelIndex, plotChannelName),
) {
    var color by mutableStateOf(color)
    var visible by mutableStateOf(true)

    var thresholdsOn by mutableStateOf(false)

    /** Расширять шкалу Y так, чтобы линии порогов всегда были видны. */
    var thresholdsFitYScale by mutableStateOf(false)

    /** Текст порогов как ввёл пользователь; запятая и точка — десятичный разделитель. */
    var threshMinText by mutableStateOf("")
    var threshMaxText by mutableStateOf("")

    /** Нижний порог; null, если текст пуст или не число. */
    val threshMin: Double? get() = parseChartNumber(threshMinText)
    val threshMax: Double? get() = parseChartNumber(threshMaxText)

    /** Фиксированные границы и шаг шкалы Y; null — авто. */
    var yMin by mutableStateOf<Double?>(null)
    var yMax by mutableStateOf<Double?>(null)
    var yStep by mutableStateOf<Double?>(null)
}

private fun parseChartNumber(text: String): Double? =
    text.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() }
