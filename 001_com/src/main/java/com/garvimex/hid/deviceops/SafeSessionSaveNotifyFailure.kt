package com.garvimex.hid.deviceops

/** Reports a failed safe save with [msg] to [onFinished], if one is set. */
internal suspend fun safeSessionSaveNotifyFailure(
    onFinished: ((Boolean, String?) -> Unit)?,
    msg: String,
) {
    // Always passes false as the success flag, with the message.
    onFinished?.invoke(false, msg)
}
