/*
 * Keeps the path list held by a UsbPathStateEnvironment in step with discovered paths, and derives
 * display labels. A path change prunes the hints, statuses and session counts kept for paths that
 * are gone, then asks for identity probes. The Android helpers publish or clear a single synthetic
 * path.
 */
package com.garvimex.hid.deviceops

/**
 * Pure list publishing and label helpers for USB path manager state.
 */
object UsbPathStateOps {
    fun displayLabel(
        path: String,
        hints: Map<String, String>,
    ): String {
        hints[path]?.let { return it }
        // Without a hint, the text after the last '#' is used, or the whole path when it has no
        // '#'. A tail longer than 32 characters becomes an ellipsis plus its last 31 characters.
        val tail = path.substringAfterLast('#', missingDelimiterValue = path)
        return if (tail.length <= 32) tail else "…" + tail.takeLast(31)
    }

    fun applyPathsChanged(
        env: UsbPathStateEnvironment,
        paths: List<String>,
    ) {
        // While the training demo is active, path changes are ignored entirely, including the
        // identity probe request.
        if (env.isTrainingDemoActive()) return
        env.setPaths(paths)
        env.setActivePath(env.activePathFromService())
        if (paths.isEmpty()) {
            env.setHints(emptyMap())
            env.setStatuses(emptyMap())
            env.setSessionCounts(emptyMap())
        } else {
            val keep = paths.toSet()
            env.setHints(env.hints().filterKeys { path -> path in keep })
            env.setStatuses(env.statuses().filterKeys { path -> path in keep })
            env.setSessionCounts(env.sessionCounts().filterKeys { path -> path in keep })
        }
        // The probe request is sent even when the path list is empty.
        env.requestIdentityProbe(paths)
    }

    fun publishAndroidSyntheticPath(
        env: UsbPathStateEnvironment,
        syntheticPath: String,
    ) {
        env.setPaths(listOf(syntheticPath))
        env.setActivePath(syntheticPath)
    }

    fun clearAndroidSyntheticPath(env: UsbPathStateEnvironment) {
        env.setPaths(emptyList())
        env.setActivePath(null)
    }
}
