/*
 * Reads a connected device's identity, firmware, status, adjustment data and configuration through
 * HID reports on a background dispatcher, builds a Device from them, then publishes it through the
 * environment and starts session loading. Training demo mode is checked before the reads, after
 * them, on failure and in the finally block, so a demo that starts mid-read stops the device from
 * being published. Failures other than cancellation show an error toast. Unless the demo is
 * active, loading state is cleared and elapsed time is logged on every path that enters the try.
 */
package com.garvimex.hid.deviceops

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus
import com.garvimex.hid.ProtocolContract
import com.garvimex.hid.UsbCommands
import com.garvimex.logging.AppLogger
import com.garvimex.theme.ActionToastController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DeviceFullInfoRunner {
    suspend fun run(env: DeviceFullInfoEnvironment) {
        // This return comes before the try, so no timing is logged and loading state is left as it
        // was.
        if (env.isTrainingDemoActive()) return
        val startedAtNs = System.nanoTime()
        try {
            val device = withContext(Dispatchers.Default) {
                AppLogger.info("Device", "getFullInfo: read identity")
                // The device-type response seeds the builder, and the serial, firmware, status,
                // adjust and config responses are then parsed into it in order.
                val dbuilder = Device.Builder(env.performReport(env.makeReport(UsbCommands.GET_DEVICE_TYPE)))
                dbuilder.parseSerialNumber(env.performReport(env.makeReport(UsbCommands.GET_SERIAL_NUMBER)))
                val fw = env.performReport(env.makeReport(UsbCommands.GET_FIRMWARE_VERSION))
                val raw4 = ProtocolContract.extractFirmwareFour(fw)
                AppLogger.trace("Device") {
                    val rawHex = raw4.joinToString(" ") { b -> (b.toInt() and 0xFF).toString(16).padStart(2, '0') }
                    "GET_FIRMWARE_VERSION rx=${ProtocolContract.firmwareResponseHexPreview(fw)} raw4=$rawHex display=${ProtocolContract.formatFirmwareVersion(raw4)}"
                }
                dbuilder.parseSoftVersion(fw)
                dbuilder.parseStatus(env.performReport(env.makeReport(UsbCommands.GET_STATUS)))
                AppLogger.info("Device", "getFullInfo: read adjust/config")
                dbuilder.parseAdjust(env.readAdjustPayload())
                var offset = 0
                // The loop starts by assuming the cap, then narrows it to the size the builder
                // reports. With a cap of 256, a batch of 64 and a reported size of 100, it reads
                // 64 bytes at offset 0, then 36 bytes at offset 64, and stops at 100.
                var sizeExpected = ConfigWriteOps.CONFIG_MAX_SIZE
                while (offset < sizeExpected) {
                    val toRead = minOf(sizeExpected - offset, ConfigWriteOps.BATCH_SIZE)
                    dbuilder.parseConfig(env.performReport(env.makeReportWithOffset(UsbCommands.GET_CONFIG, toRead, offset)))
                    // Ожидаемый размер конфигурации уточняется после каждого пакета (не более 256 байт).
                    sizeExpected = minOf(ConfigWriteOps.CONFIG_MAX_SIZE, dbuilder.rawSizeExpected)
                    offset += toRead
                }
                dbuilder.build()
            }
            // This check runs again after the reads because a demo may have started while they
            // were running. The built device is then dropped, and the finally block skips clearing
            // the loading state.
            if (env.isTrainingDemoActive()) return
            AppLogger.info("Device", "getFullInfo: set device serial=${device.serialNumber} status=${device.status}")
            val skipLegacyNonOffPrompt =
                device.status == DeviceStatus.OFF ||
                    env.isNormalizeInProgress() ||
                    env.isLegacyAutoNormalizeSuppressed() ||
                    env.userChoseKeepSessions()
            if (!skipLegacyNonOffPrompt) {
                AppLogger.info("Device", "getFullInfo: legacy non-off prompt status=${device.status}")
                // A decision that is already pending is kept rather than overwritten. The label
                // uses the type title when the name is blank.
                if (env.pendingLegacyNonOffDecision() == null) {
                    env.setPendingLegacyNonOffDecision(
                        LegacyDeviceOps.LegacyNonOffDecision(
                            device.status,
                            device.name.trim().ifEmpty { device.typeTitle },
                        ),
                    )
                }
            }
            env.setDevice(device)
            // The USB path hint and status are updated only when an active HID path exists.
            env.activeHidPath()?.let { path ->
                env.updateUsbPathHint(
                    path,
                    "${device.name.trim().ifEmpty { device.typeTitle }} · SN ${device.serialNumber}",
                )
                env.updateUsbPathStatus(path, device.status)
            }
            if (skipLegacyNonOffPrompt) {
                // Both branches request online auto-start. The non-eager branch loads only the
                // catalog and then syncs thresholds and the hazard latch.
                if (device.eagerLoadAllSessionsOnConnect()) {
                    AppLogger.info("Device", "getFullInfo: eager load all sessions")
                    env.loadSessionsWithData()
                    env.requestOnlineAutoStart()
                } else {
                    AppLogger.info("Device", "getFullInfo: load sessions catalog")
                    env.loadSessionsCatalogOnly()
                    env.syncViolationThresholds()
                    env.refreshHazardLatch()
                    env.requestOnlineAutoStart()
                }
            } else {
                AppLogger.info("Device", "getFullInfo: load sessions catalog for legacy prompt")
                // While a legacy prompt is pending, only the catalog loads and no auto-start is
                // requested.
                env.loadSessionsCatalogOnly()
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that it is not reported as a read failure.
            throw e
        } catch (e: Exception) {
            if (env.isTrainingDemoActive()) return
            AppLogger.error("SessionLoad", "getSessions post-connect flow", e)
            ActionToastController.showError(
                I18n.deviceString(TrKey.OPS_DEVICE_READ_FAILED_FMT, e.message ?: e.javaClass.simpleName),
            )
        } finally {
            if (!env.isTrainingDemoActive()) env.clearLoadingState()
            // A flow that takes 1000 ms or more is logged as a warning instead of as info.
            val elapsedMs = (System.nanoTime() - startedAtNs) / 1_000_000
            if (elapsedMs >= 1_000) {
                AppLogger.warn("Device", "getFullInfo flow elapsed=${elapsedMs}ms")
            } else {
                AppLogger.info("Device", "getFullInfo flow elapsed=${elapsedMs}ms")
            }
        }
    }
}
