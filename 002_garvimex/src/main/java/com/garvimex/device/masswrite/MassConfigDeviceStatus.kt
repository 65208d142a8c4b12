/*
 * Status values a per-device result can hold during a series write.
 */
package com.garvimex.device.masswrite

enum class MassConfigDeviceStatus {
    Pending,
    Writing,
    Ok,
    Skipped,
    Error
}
