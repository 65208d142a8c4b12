/*
 * Builds HID reports, sends them through the environment's transport and returns the reply bytes.
 * Catalog and adjust-payload reads are paged: the helper ops call back with a count and offset,
 * and each callback sends one GET_MFT or GET_ADJUST report. Measurement reads call the transport's
 * performReportFast directly, so the demo check in perform is not applied to them.
 */
package com.garvimex.hid.deviceops

import com.garvimex.common.Platform
import com.garvimex.device.Device
import com.garvimex.device.data.SessionCatalogReadResult
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.UsbCommands

/** HID / device primitives. */
object DeviceHidBridgeOps {

    fun perform(env: DeviceHidBridgeEnvironment, report: List<Byte>): ByteArray {
        // While the training demo is active, no report reaches the transport, and callers get an
        // empty array instead of device bytes.
        if (env.isTrainingDemoActive()) return ByteArray(0)
        return env.transport().performReport(report)
    }

    fun makeReport(env: DeviceHidBridgeEnvironment, command: UsbCommands): List<Byte> =
        HidReportOps.makeReport(command)

    fun makeReport(
        env: DeviceHidBridgeEnvironment,
        command: UsbCommands,
        count: Int,
        offset: Int = 0,
    ): List<Byte> =
        HidReportOps.makeReport(command, count, offset, HidReportOps.windowsPad(env.platform()))

    fun readSessionInfos(env: DeviceHidBridgeEnvironment, device: Device): List<SessionInfo> =
        readSessionCatalog(env, device).sessions

    /**
     * Each page request from the session read ops becomes one GET_MFT report for that count and
     * offset.
     */
    fun readSessionCatalog(env: DeviceHidBridgeEnvironment, device: Device): SessionCatalogReadResult =
        env.sessionHidReadOps().readSessionCatalog(device) { count, offset ->
            perform(env, makeReport(env, UsbCommands.GET_MFT, count, offset))
        }

    fun readAdjustPayload(env: DeviceHidBridgeEnvironment): ByteArray =
        env.configOps().readAdjustPayload { count, offset ->
            perform(env, makeReport(env, UsbCommands.GET_ADJUST, count, offset))
        }

    fun clearMftLikeLegacy(env: DeviceHidBridgeEnvironment) {
        MftWriteOps.clearMft(HidReportOps.windowsPad(env.platform())) { report -> perform(env, report) }
    }

    fun eraseFlashLikeLegacy(env: DeviceHidBridgeEnvironment) {
        // Sends a single RESET_DATA report with count 1 and offset 2.
        perform(env, makeReport(env, UsbCommands.RESET_DATA, 1, 2))
    }

    fun readSessionMeasurements(
        env: DeviceHidBridgeEnvironment,
        sessionsToRead: List<SessionInfo>,
        onProgress: (sessionIndex: Int, sessionTotal: Int, bytesRead: Int, sessionTotalBytes: Int) -> Unit,
    ) {
        // If there is no data builder, or the current device has no adjust value, this returns
        // without reading and never calls onProgress.
        val builder = env.getDataBuilder() ?: return
        val adjust =
            env.getDevice()?.adjust ?: return
        env.sessionHidReadOps().readSessionMeasurements(
            sessionsToRead = sessionsToRead,
            adjust = adjust,
            windowsPad = env.platform() == Platform.WINDOWS,
            performReportFast = { report -> env.transport().performReportFast(report) },
            builder = builder,
            onProgress = onProgress,
        )
    }
}
