package com.garvimex.hid

/**
 * Итог запуска онлайн-мониторинга ([com.garvimex.hid.deviceops.OnlineStartRunner]).
 */
enum class OnlineMonitoringStartResult {
    Success,

    /** Прибор не перешёл в ON, нет активного HID-пути или идёт массовая запись конфигурации. */
    CouldNotEnableOn,

    /** Мониторингом уже владеет другой HID-путь. */
    ConflictingOwner,
}
