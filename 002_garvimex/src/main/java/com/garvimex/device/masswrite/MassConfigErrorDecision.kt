package com.garvimex.device.masswrite

/** Решение пользователя при ошибке записи на устройство. */
enum class MassConfigErrorDecision {
    /**
     * These are the choices offered after a failed write to one device.
     */
    Retry,
    Skip,
    Abort,
}
