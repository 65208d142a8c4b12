/*
 * Forwards every HID operation to DeviceHidBridgeOps and holds no state of its own. It calls
 * envProvider again on each call instead of keeping one environment, so each operation uses
 * whatever environment the provider returns at that moment.
 */
package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.SessionCatalogReadResult
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.UsbCommands

/** HID / device primitives; implementation: [DeviceHidBridgeOps]. */
class DeviceHidBridgeDelegate(
    private val envProvider: () -> DeviceHidBridgeEnvironment,
) {

    /**
     * The measurement data goes into the environment's data builder rather than being returned.
     * onProgress reports the session position and byte counts as the read advances.
     */
    fun getDeviceData(
        sessionsToRead: List<SessionInfo>,
        onProgress: (sessionIndex: Int, sessionTotal: Int, bytesRead: Int, sessionTotalBytes: Int) -> Unit,
    ) {
        DeviceHidBridgeOps.readSessionMeasurements(envProvider(), sessionsToRead, onProgress)
    }

    fun perform(report: List<Byte>): ByteArray =
        DeviceHidBridgeOps.perform(envProvider(), report)

    fun readSessionInfos(device: Device): List<SessionInfo> =
        DeviceHidBridgeOps.readSessionInfos(envProvider(), device)

    fun readSessionCatalog(device: Device): SessionCatalogReadResult =
        DeviceHidBridgeOps.readSessionCatalog(envProvider(), device)

    fun readAdjustPayload(): ByteArray =
        DeviceHidBridgeOps.readAdjustPayload(envProvider())

    fun makeReport(command: UsbCommands): List<Byte> =
        DeviceHidBridgeOps.makeReport(envProvider(), command)

    /**
     * With offset omitted, this builds the report for offset 0.
     */
    fun makeReport(command: UsbCommands, count: Int, offset: Int = 0): List<Byte> =
        DeviceHidBridgeOps.makeReport(envProvider(), command, count, offset)

    /**
     * The MFT clear goes out as one or more raw reports, padded according to the current platform.
     */
    fun clearMftLikeLegacy() {
        DeviceHidBridgeOps.clearMftLikeLegacy(envProvider())
    }

    fun eraseFlashLikeLegacy() {
        DeviceHidBridgeOps.eraseFlashLikeLegacy(envProvider())
    }
}
