package com.garvimex.hid.deviceops

import kotlinx.coroutines.Job

/** Waits for [previous] to finish, then reads sessions; [onFinished] is always called. */
suspend fun sessionGetRunJob(
    previous: Job?,
    env: SessionGetEnvironment,
    withData: Boolean,
    selectedSessionIndexes: Set<Int>?,
    forceRefresh: Boolean,
    onFinished: () -> Unit,
) {
    try {
        // A new read starts only after the previous job completes.
        previous?.join()
        com.garvimex.hid.deviceops.SessionGetRunner.run(
            env,
            withData,
            selectedSessionIndexes,
            forceRefresh,
        )
    } finally {
        // Runs even if the join or the read throws or is cancelled.
        onFinished()
    }
}
