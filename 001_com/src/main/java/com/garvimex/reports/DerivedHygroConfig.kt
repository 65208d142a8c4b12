package com.garvimex.reports

/**
 * Сырые индексы каналов, по которым считаются точка росы и абсолютная влажность.
 * pressureRawIdx — канал давления в гПа; null — давление берётся нормальное атмосферное.
 */
data class DerivedHygroConfig(
    val tempRawIdx: Int,
    val rhRawIdx: Int,
    val pressureRawIdx: Int? = null,
)
