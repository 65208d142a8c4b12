package com.garvimex.common

/**
 * Simple mode: what to do with the device data when a logger connects over USB.
 * Stored by name; a missing or unknown value reads back as Ask.
 */
enum class AutoDownloadOnConnect {
    Ask,
    Always,
    Never,
}
