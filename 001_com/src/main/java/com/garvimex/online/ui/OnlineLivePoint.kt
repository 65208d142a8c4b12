package com.garvimex.online.ui

/**
 * A live point for the screen: number, device channel values (raw indices) and receive
 * time (epoch millis).
 */
class OnlineLivePoint(
    val index: Int,
    val values: DoubleArray,
    val time: Long,
)
