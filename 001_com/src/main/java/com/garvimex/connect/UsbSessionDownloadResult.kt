/*
 * Possible outcomes of waiting for USB session data.
 */
package com.garvimex.connect

internal enum class UsbSessionDownloadResult {
    Ready,
    Disconnected,
    TimedOut,
    Incomplete,
}
