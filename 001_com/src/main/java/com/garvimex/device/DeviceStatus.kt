package com.garvimex.device

/**
 * Device mode. Wire codes (GET_STATUS, SET_STATUS): 1 [OFF], 2 [ON] (recording),
 * 3 [WAIT] (waiting for start), 4 [ERROR]; others [UNKNOWN]. Parsed by `Device.Builder.parseDeviceStatus`.
 */
enum class DeviceStatus {
    ON,
    OFF,
    WAIT,
    ERROR,
    UNKNOWN,
}
