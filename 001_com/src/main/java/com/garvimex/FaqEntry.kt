package com.garvimex

/**
 * Вопрос и ответ раздела FAQ экрана инструкции, оба уже переведённые строки.
 */
data class FaqEntry(
    val question: String,
    val answer: String,
)
