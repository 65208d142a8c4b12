package com.garvimex.hid.deviceops

/** Passes the outcome of the safe save to [onFinished], if one is set. */
internal suspend fun safeSessionSaveReportResult(
    onFinished: ((Boolean, String?) -> Unit)?,
    ok: Boolean,
    failure: String?,
) {
    // ok and failure pass through unchanged; failure may be null.
    onFinished?.invoke(ok, failure)
}
