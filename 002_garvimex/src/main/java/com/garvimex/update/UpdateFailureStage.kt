package com.garvimex.update

/** Этап, на котором произошёл сбой обновления. */
enum class UpdateFailureStage {
    /**
     * Carried by UpdateFlowState.Failed to say which step produced the message.
     */
    Download,
    Verify,
    Launch,
}
