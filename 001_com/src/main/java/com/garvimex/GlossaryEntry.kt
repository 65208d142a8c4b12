package com.garvimex

/**
 * Термин глоссария экрана инструкции и его определение, оба уже переведённые строки.
 */
data class GlossaryEntry(
    val term: String,
    val definition: String,
)
