package com.garvimex.theme

/** Сторона стрелки тултипа. */
enum class CoachmarkArrowEdge { Top, Bottom, Left, Right }
