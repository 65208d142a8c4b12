/*
 * Watches the connected USB device and applies the stored auto-download preference once for each
 * newly seen serial number. Depending on that preference, it downloads all sessions straight away,
 * does nothing, or shows a confirmation dialog. The dialog's confirm path calls the same download
 * helper.
 */
package com.garvimex.ui.simple

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.garvimex.LocalAppDependencies
import com.garvimex.MainScreensRetained
import com.garvimex.common.AutoDownloadOnConnect
import com.garvimex.common.SimpleWorkflowPrefs
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun SimpleUsbAutoDownloadEffect(
    retained: MainScreensRetained,
) {
    val deps = LocalAppDependencies.current
    val manager = deps.manager
    val device = manager.device
    val usbSerial = device?.serialNumber
    var showAutoDownloadDialog by remember { mutableStateOf(false) }
    // Serial of the device already handled, so each connection triggers the auto-download logic only once.
    var handledSerial by remember { mutableStateOf<Int?>(null) }
    val block: suspend CoroutineScope.() -> Unit = remember(usbSerial, manager, retained) {
        {
            // A disconnect clears the handled serial, so reconnecting the same device runs the
            // logic again.
            if (usbSerial == null) {
                handledSerial = null
            } else if (handledSerial != usbSerial) {
                handledSerial = usbSerial
                when (SimpleWorkflowPrefs.autoDownload()) {
                    AutoDownloadOnConnect.Always -> {
                        SimpleDownloadHelper.downloadAllSessionsFromDevice(manager, retained.data.viewModel)
                    }
                    AutoDownloadOnConnect.Never -> Unit
                    AutoDownloadOnConnect.Ask -> {
                        // In Ask mode, the dialog opens only while hasAutoDownloadChoice reports
                        // false.
                        if (!SimpleWorkflowPrefs.hasAutoDownloadChoice()) {
                            showAutoDownloadDialog = true
                        }
                    }
                }
            }
        }
    }
    // Keying on block as well restarts the effect when manager or retained changes, but
    // handledSerial stops a repeat run for an unchanged serial.
    LaunchedEffect(usbSerial, block)

    if (showAutoDownloadDialog) {
        val onDismiss = remember { { showAutoDownloadDialog = false } }
        val onConfirm = remember(manager, retained) {
            {
                SimpleDownloadHelper.downloadAllSessionsFromDevice(manager, retained.data.viewModel)
            }
        }
        SimpleAutoDownloadDialog(onDismiss, onConfirm)
    }
}
