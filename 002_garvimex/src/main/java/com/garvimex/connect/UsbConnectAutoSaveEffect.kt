/*
 * Watches USB connection state on desktop-style interfaces and hands changes to
 * ConnectAutoSaveController. Several flows are collected as state, and their values key one
 * LaunchedEffect, so any change restarts it. Two remembered flags carry state across restarts:
 * whether auto-save was enabled on the previous run, and whether a training demo was active. The
 * effect chooses to suppress, acknowledge, or report, depending on the demo state and the
 * preferences.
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

/**
 * Автосохранение при подключении USB-устройств (только в desktop-режиме интерфейса).
 * Смена серийного номера устройства или списка USB HID-путей передаётся в [ConnectAutoSaveController].
 */
@Composable
fun UsbConnectAutoSaveEffect() {
    // The early return comes before any state is collected or remembered, so none of the flows are
    // observed outside desktop mode.
    if (!UiModePrefs.isDesktopUiModeSupported()) return
    val manager = LocalAppDependencies.current.manager
    val uiDevice by manager.ecl.uiDevice.collectAsState()
    val presentationRevision by manager.devicePresentationRevision.collectAsState()
    val prefsRevision by ConnectAutoSavePrefs.changeRevision.collectAsState()
    val trainingDemoActive by manager.trainingDemoIsActive.collectAsState()
    val usbHidPaths by manager.ecl.usbHidPaths.collectAsState()
    // The serial is read directly, not collected from a flow, so it is only re-read when some
    // collected state triggers recomposition.
    val usbSerial = manager.device?.serialNumber
    // Starting from the current preference means that an already-enabled setting at first
    // composition does not count as "just enabled".
    var wasConnectAutoSaveEnabled by remember { mutableStateOf(ConnectAutoSavePrefs.isEnabled) }
    var wasTrainingDemoActive by remember { mutableStateOf(false) }
    LaunchedEffect(
        usbSerial,
        uiDevice?.serialNumber,
        presentationRevision,
        prefsRevision,
        trainingDemoActive,
        usbHidPaths,
    ) {
        // Во время учебного демо автосохранение подавляется
        if (trainingDemoActive) {
            // Setting this flag makes the next non-demo run take the restore branch below.
            wasTrainingDemoActive = true
            // Refreshing the enabled snapshot here keeps the end of the demo from looking like a
            // fresh enable.
            wasConnectAutoSaveEnabled = ConnectAutoSavePrefs.isEnabled
            ConnectAutoSaveController.suppressForTrainingDemo()
            AppLogger.info("ConnectAutoSave", "effect skip: training demo active")
            return@LaunchedEffect
        }
        // После выхода из демо уже подключённые устройства только подтверждаются
        if (wasTrainingDemoActive) {
            wasTrainingDemoActive = false
            wasConnectAutoSaveEnabled = ConnectAutoSavePrefs.isEnabled
            // Devices connected during or before the demo are only acknowledged, not passed to the
            // change handlers.
            if (ConnectAutoSavePrefs.autoSaveAllUsbDevices()) {
                ConnectAutoSaveController.acknowledgeConnectedUsb(manager)
            } else {
                ConnectAutoSaveController.acknowledgeCurrentDevice(manager.device?.serialNumber)
            }
            AppLogger.info(
                "ConnectAutoSave",
                "effect skip after training demo restore SN=${manager.device?.serialNumber}",
            )
            return@LaunchedEffect
        }
        val sn = manager.device?.serialNumber
        val uiSn = uiDevice?.serialNumber
        val nowEnabled = ConnectAutoSavePrefs.isEnabled
        // For example, if the previous run saw false and the setting now reads true, justEnabled
        // is true.
        val justEnabled = nowEnabled && !wasConnectAutoSaveEnabled
        val allUsb = ConnectAutoSavePrefs.autoSaveAllUsbDevices()
        wasConnectAutoSaveEnabled = nowEnabled
        AppLogger.info(
            "ConnectAutoSave",
            "effect serial=$sn uiSn=$uiSn paths=${usbHidPaths.size} enabled=$nowEnabled allUsb=$allUsb becameEnabled=$justEnabled prefsRev=$prefsRevision",
        )
        // When auto-save has just been enabled, devices already connected are acknowledged rather
        // than treated as new connections.
        if (justEnabled) {
            if (allUsb) ConnectAutoSaveController.acknowledgeConnectedUsb(manager)
            else if (sn != null) ConnectAutoSaveController.acknowledgeCurrentDevice(sn)
            AppLogger.info("ConnectAutoSave", "effect skip forceRun: prefs enabled with devices already connected")
            return@LaunchedEffect
        }
        // In all-USB mode the whole HID path list goes to the controller; otherwise only the
        // serial is passed, which is null when no device is present.
        if (allUsb) {
            ConnectAutoSaveController.onUsbPathsChanged(manager, usbHidPaths)
        } else if (sn == null) {
            ConnectAutoSaveController.onDeviceSerialChanged(manager, null)
        } else {
            ConnectAutoSaveController.onDeviceSerialChanged(manager, sn)
        }
    }
}
