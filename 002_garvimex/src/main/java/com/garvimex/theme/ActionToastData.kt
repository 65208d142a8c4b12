/*
 * Holds one toast's text and tone, with a nanoTime id by default.
 */
package com.garvimex.theme

data class ActionToastData(
    val message: String,
    val tone: FeedbackMessageTone,
    val id: Long = System.nanoTime(),
)
