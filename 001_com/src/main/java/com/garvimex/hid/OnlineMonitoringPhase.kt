package com.garvimex.hid

/**
 * Фаза онлайн-мониторинга, как её видит UI (баннер, топбар, точка в навигации).
 */
enum class OnlineMonitoringPhase {
    /** Мониторинг не запускался, буфер пуст. */
    Idle,

    /** Идёт опрос GET_MEASURE_LAST. */
    Active,

    /** Опрос на паузе, прибор продолжает запись: сеанс открыт. */
    PausedOpenSession,

    /** Опрос остановлен, в буфере есть точки. */
    StoppedWithBuffer,

    /** Опрос остановлен, запись на приборе завершена и сохранена. */
    StoppedSaved,
}
