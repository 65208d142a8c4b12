package com.garvimex.update

/**
 * Result of an install-now request; only Started means the app will close.
 */
enum class InstallNowOutcome {
    /** Helper was started; the app will close so the installer can run. */
    Started,

    /** Another update operation is in progress. */
    Busy,

    /** Nothing is ready to install. */
    NotReady,
}
