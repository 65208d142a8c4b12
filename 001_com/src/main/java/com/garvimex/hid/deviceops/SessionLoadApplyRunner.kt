/*
 * Runs a full session load against the device that is current at the start, and applies the
 * outcome only if that same instance is still current afterwards.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device

internal object SessionLoadApplyRunner {
    suspend fun apply(
        env: SessionLoadApplyEnvironment,
        withData: Boolean,
        selectedSessionIndexes: Set<Int>?,
        forceRefresh: Boolean,
    ) {
        // With no device, nothing is loaded and the loading flag is left untouched.
        val device: Device = env.currentDevice() ?: return
        // Exceptions are not caught here, so they reach the caller after the finally block clears
        // the loading flag.
        try {
            env.setLoading(true)
            // Prior data is passed only for data loads that are not forced refreshes.
            val outcome = SessionLoadRunner.loadSessionsData(
                device,
                SessionLoadRequest(withData, selectedSessionIndexes, forceRefresh),
                priorData = if (withData && !forceRefresh) env.priorData() else null,
                existingCatalog = env.existingCatalog(),
                hostSessionDataDeviceSerial = env.hostSessionDataDeviceSerial(),
                env = env.sessionLoadEnv(),
            )
            // Drop the result if the device changed while loading.
            if (env.currentDevice() === device) {
                env.applyOutcome(outcome)
            }
        } finally {
            env.setLoading(false)
        }
    }
}
