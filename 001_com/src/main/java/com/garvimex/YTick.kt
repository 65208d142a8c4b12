package com.garvimex

/**
 * Pairs a tick's Double value with a Float fraction; private to this file.
 */
private data class YTick(val value: Double, val fraction: Float)
