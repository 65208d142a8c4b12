/*
 * Holds toast text and tone; the nanoTime id keeps repeated identical toasts unequal.
 */
package com.garvimex.theme

data class ActionToastData(
    val message: String,
    val tone: FeedbackMessageTone,
    val id: Long = System.nanoTime(),
)
