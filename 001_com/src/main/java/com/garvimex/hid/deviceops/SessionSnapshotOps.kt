package com.garvimex.hid.deviceops

import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData

/**
 * Reads the whole catalog and every session of [Device] into a fresh snapshot, apart from the
 * data the manager already holds.
 */
object SessionSnapshotOps {
    fun readAllDataSnapshot(env: SessionSnapshotEnvironment, device: Device): DeviceData? {
        val sessions = env.readSessionInfos(device)
        val builder = env.makeBuilder(device, sessions)
        try {
            env.setBuilder(sessions, builder)
            return env.readBuilder()
        } finally {
            // The builder is dropped even when the read throws, so no half-filled builder is left
            // behind for the next read.
            env.clearBuilder()
        }
    }
}
