/*
 * Decides, on each change in the connected device, the USB HID path list, the auto-save settings
 * revision or the training-demo flag, whether to start connect auto-save or only mark devices as
 * already seen. It does this only in desktop UI mode. Two remembered flags carry state between
 * effect runs, so enabling the setting or leaving the demo never starts a save for devices that
 * are already plugged in.
 */
package com.garvimex.connect

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.garvimex.LocalAppDependencies
import com.garvimex.common.ConnectAutoSavePrefs
import com.garvimex.common.UiModePrefs
import com.garvimex.logging.AppLogger

/** Подключение по USB (один или несколько путей HID). Только Desktop UI. */
@Composable
fun UsbConnectAutoSaveEffect() {
    // When unsupported, nothing is collected and no effect is launched.
    if (!UiModePrefs.isDesktopUiModeSupported()) return

    val appDeps = LocalAppDependencies.current
    val manager = appDeps.manager
    val device by manager.ecl.connectedDevice.collectAsState()
    val connectAutoSaveRev by ConnectAutoSavePrefs.changeRevision.collectAsState()
    val trainingDemoActive by manager.trainingDemoIsActive.collectAsState()
    val usbPaths by manager.ecl.usbHidPaths.collectAsState()
    val usbSerial = device?.serialNumber
    // Seeded from the current setting so that a setting already on at first composition does not
    // count as newly enabled.
    var wasAutoSaveEnabled by remember { mutableStateOf(ConnectAutoSavePrefs.isEnabled()) }
    var wasTrainingDemoActive by remember { mutableStateOf(false) }

    // Any key change cancels the running body and restarts it. The body reads the serial from
    // manager.device rather than from the collected state.
    LaunchedEffect(usbSerial, connectAutoSaveRev, trainingDemoActive, usbPaths) {
        // The setting is recorded here too, so a change made during the demo is not treated as
        // just enabled once the demo ends.
        if (trainingDemoActive) {
            wasTrainingDemoActive = true
            wasAutoSaveEnabled = ConnectAutoSavePrefs.isEnabled()
            ConnectAutoSaveController.suppressForTrainingDemo()
            AppLogger.info("ConnectAutoSave", "effect skip: training demo active")
            return@LaunchedEffect
        }
        if (wasTrainingDemoActive) {
            wasTrainingDemoActive = false
            wasAutoSaveEnabled = ConnectAutoSavePrefs.isEnabled()
            // После выхода из демо отмечаем текущие устройства, не запуская сохранение.
            if (ConnectAutoSavePrefs.autoSaveAllUsbDevices()) {
                ConnectAutoSaveController.acknowledgeConnectedUsb(manager)
            } else {
                ConnectAutoSaveController.acknowledgeCurrentDevice(manager.device?.serialNumber)
            }
            AppLogger.info("ConnectAutoSave", "effect skip after training demo restore SN=${manager.device?.serialNumber}")
            return@LaunchedEffect
        }
        val sn = manager.device?.serialNumber
        val enabled = ConnectAutoSavePrefs.isEnabled()
        // For example, wasAutoSaveEnabled is false and enabled is true, so this run only
        // acknowledges devices. Later runs see true on both sides and fall through to the
        // controller.
        val justEnabled = enabled && !wasAutoSaveEnabled
        val saveAllUsb = ConnectAutoSavePrefs.autoSaveAllUsbDevices()
        wasAutoSaveEnabled = enabled

        AppLogger.info(
            "ConnectAutoSave",
            "effect serial=$sn paths=${usbPaths.size} enabled=$enabled allUsb=$saveAllUsb " +
                "becameEnabled=$justEnabled prefsRev=$connectAutoSaveRev",
        )
        if (justEnabled) {
            // Автосохранение включили при уже подключённых устройствах: отмечаем их без запуска сохранения.
            if (saveAllUsb) {
                ConnectAutoSaveController.acknowledgeConnectedUsb(manager)
            } else if (sn != null) {
                ConnectAutoSaveController.acknowledgeCurrentDevice(sn)
            }
            AppLogger.info("ConnectAutoSave", "effect skip forceRun: prefs enabled with devices already connected")
            return@LaunchedEffect
        }
        // In all-USB mode the path list drives saving. Otherwise the serial does, and null signals
        // that no device is present.
        if (saveAllUsb) {
            ConnectAutoSaveController.onUsbPathsChanged(manager, usbPaths)
        } else if (sn == null) {
            ConnectAutoSaveController.onDeviceSerialChanged(manager, null)
        } else {
            ConnectAutoSaveController.onDeviceSerialChanged(manager, sn)
        }
    }
}
