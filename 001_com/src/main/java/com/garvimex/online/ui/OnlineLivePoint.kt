package com.garvimex.online.ui

/**
 * Точка онлайн-эфира для экрана: номер, значения каналов прибора (сырые индексы) и время
 * получения (epoch millis).
 */
class OnlineLivePoint(
    val index: Int,
    val values: DoubleArray,
    val time: Long,
)
