/*
 * Stored choices for handling a pending legacy non-off decision on connect.
 */
package com.garvimex.common

enum class LegacyRecordingOnConnectAction {
    Ask,
    ContinueRecording,
    SaveAndOff,
}
