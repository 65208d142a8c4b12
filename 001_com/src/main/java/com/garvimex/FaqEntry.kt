package com.garvimex

/**
 * A FAQ question and answer of the manual screen, both already translated strings.
 */
data class FaqEntry(
    val question: String,
    val answer: String,
)
