package com.garvimex.device

/**
 * Режим прибора. Коды на проводе (GET_STATUS, SET_STATUS): 1 — [OFF], 2 — [ON] (запись),
 * 3 — [WAIT] (ожидание старта), 4 — [ERROR]; прочие — [UNKNOWN]. Разбор — `Device.Builder.parseDeviceStatus`.
 */
enum class DeviceStatus {
    ON,
    OFF,
    WAIT,
    ERROR,
    UNKNOWN,
}
