package com.garvimex.hid.deviceops

/**
 * Окружения фасада порогов нарушений: запуск и выполнение записи порогов, сброс запирания.
 */
class HazardManagerFacadeEnvironment(
    val hazardConfigWriteLaunchEnv: HazardConfigWriteLaunchEnvironment,
    val hazardConfigWriteEnv: HazardConfigWriteEnvironment,
    val hazardLatchClearLaunchEnv: HazardLatchClearLaunchEnvironment,
)
