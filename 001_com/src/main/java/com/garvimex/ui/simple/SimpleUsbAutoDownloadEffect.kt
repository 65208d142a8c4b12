/*
 * Decides, for each connected USB device, whether to start an automatic download based on the
 * stored preference. The device serial and active HID path form a target, and each new target
 * resets both flags. The first effect applies Always, Never or Ask. The second effect waits on USB
 * sessions once a download has been started, either by preference or from the dialog.
 */
package com.garvimex.ui.simple

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.garvimex.LocalAppDependencies
import com.garvimex.common.AutoDownloadOnConnect
import com.garvimex.common.SimpleWorkflowPrefs
import com.garvimex.connect.UsbSessionTarget
import com.garvimex.connect.awaitUsbSessions

@Composable
fun SimpleUsbAutoDownloadEffect() {
    val manager = LocalAppDependencies.current.manager
    val connector by manager.ecl.connectedDevice.collectAsState()
    val demoMode by manager.trainingDemoIsActive.collectAsState()
    val activePath by manager.ecl.activeUsbHidPath.collectAsState()
    // In demo mode the serial is dropped, so the target is null and neither effect acts.
    val serial = if (demoMode) null else connector?.serialNumber
    // Keyed only on serial, so a later activePath change keeps the old hidPath, which the dialog
    // check below compares against.
    val target = remember(serial) { serial?.let { UsbSessionTarget(it, activePath) } }
    var dialogVisible by remember(target) { mutableStateOf(false) }
    var autoDownloadStarted by remember(target) { mutableStateOf(false) }

    LaunchedEffect(target) {
        if (target == null) return@LaunchedEffect
        when (SimpleWorkflowPrefs.autoDownload()) {
            AutoDownloadOnConnect.Always -> autoDownloadStarted = true
            AutoDownloadOnConnect.Never -> Unit
            // Ask shows the dialog only while no choice has been stored.
            AutoDownloadOnConnect.Ask -> dialogVisible = !SimpleWorkflowPrefs.hasAutoDownloadChoice()
        }
    }

    // Keyed on the flag as well, so pressing download now relaunches this effect and begins
    // awaiting sessions.
    LaunchedEffect(target, autoDownloadStarted) {
        if (target == null || !autoDownloadStarted) return@LaunchedEffect
        awaitUsbSessions(manager, target)
    }

    // Only ask while the device the target was created for is still the active USB path.
    if (dialogVisible && target?.hidPath == activePath) {
        SimpleAutoDownloadDialog(
            onDismiss = { dialogVisible = false },
            onDownloadNow = { autoDownloadStarted = true }
        )
    }
}
