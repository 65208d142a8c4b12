/*
 * Rebuilds the current device from a freshly read adjust payload. It keeps the old type, serial,
 * flags and firmware bytes, then swaps the rebuilt device in and drops measurement caches.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig

/**
 * Перечитывание калибровки с прибора и сброс кешей измерений.
 */
object AdjustRefreshOps {

    /**
     * Returns false when there is no device; a null config falls back to the device's own.
     */
    fun refreshFromDevice(env: AdjustRefreshEnvironment, config: DeviceConfig? = null): Boolean {
        val dev = env.getDevice() ?: return false

        val payload = env.getAdjustPayload()
        // The first three payload bytes are skipped: a 10-byte payload passes bytes 3..9, seven
        // bytes, to fromEcl.
        val dataPayloadBytes = payload.drop(3).toByteArray()

        val refreshedDevice = Device.fromEcl(
            dev.type,
            dev.serialNumber,
            config ?: dev.config,
            dataPayloadBytes,
            dev.flags.legacyFileSubtypeByte,
            dev.flags.legacyFileExidShort,
            dev.eclFirmwareFourBytes(),
        )
        // Status comes from the old object, not from the payload.
        refreshedDevice.updateStatus(dev.status)

        env.setDevice(refreshedDevice)
        env.clearSessionCaches()
        env.refreshOnlineLastMeasure()
        return true
    }
}
