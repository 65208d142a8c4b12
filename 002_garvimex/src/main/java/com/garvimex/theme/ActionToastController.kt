/*
 * Holds at most one action toast in a StateFlow that the UI observes. show runs the message
 * through feedbackMessageDisplayText and ignores blank results. It takes the tone from the caller
 * or, when none is given, from the text itself. dismiss clears the toast.
 */
package com.garvimex.theme

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Короткие сообщения о действии. */
object ActionToastController {
    private val _current = MutableStateFlow<ActionToastData?>(null)
    val current: StateFlow<ActionToastData?> = _current.asStateFlow()

    /** [tone] — тон сообщения; если null — определяется по тексту сообщения. */
    fun show(message: String, tone: FeedbackMessageTone? = null) {
        val text = feedbackMessageDisplayText(message)
        if (text.isBlank()) return
        // Each call replaces the current toast. The default nanoTime id makes the new value differ
        // from the old one even when the message repeats.
        _current.value = ActionToastData(
            message = text,
            tone = tone ?: feedbackMessageTone(text),
        )
    }

    fun showSuccess(message: String) = show(message, FeedbackMessageTone.Success)

    fun showError(message: String) = show(message, FeedbackMessageTone.Error)

    fun dismiss() {
        _current.value = null
    }
}
