package com.garvimex.hid.deviceops

/** Reports a failed safe save with [msg] to [onFinished], if one is set. */
internal suspend fun safeSessionSaveNotifyFailureOther(
    onFinished: ((Boolean, String?) -> Unit)?,
    msg: String,
) {
    // Same contract: success flag false and the message as failure.
    onFinished?.invoke(false, msg)
}
