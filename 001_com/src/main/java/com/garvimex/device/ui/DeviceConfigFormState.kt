package com.garvimex.device.ui

/** Типичные интервалы записи (секунды). */
val recordingIntervalPresets: List<Int> = listOf(1, 2, 5, 10, 15, 30, 60, 120, 300, 600, 1800, 3600)
