package com.garvimex.hid

/**
 * Online monitoring phase as the UI sees it (banner, top bar, navigation dot).
 */
enum class OnlineMonitoringPhase {
    /** Monitoring has not started, the buffer is empty. */
    Idle,

    /** GET_MEASURE_LAST polling is running. */
    Active,

    /** Polling paused, the device keeps recording: the session is open. */
    PausedOpenSession,

    /** Polling stopped, the buffer has points. */
    StoppedWithBuffer,

    /** Polling stopped, recording on the device finished and saved. */
    StoppedSaved,
}
