package com.garvimex.hid.deviceops

/**
 * Writing the calibration to the device and re-reading it after the write.
 */
object AdjustWriteOps {

    fun writeAdjust(env: AdjustWriteEnvironment, payload: ByteArray): Boolean {
        // Without permission or a current device nothing is sent.
        if (!env.isConfigWriteAllowed()) return false
        if (env.getDevice() == null) return false
        env.writePayloadInChunks(payload)
        return env.refreshAdjustFromDevice()
    }
}
