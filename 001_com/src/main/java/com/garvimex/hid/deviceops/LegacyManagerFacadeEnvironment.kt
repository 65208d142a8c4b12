package com.garvimex.hid.deviceops

/**
 * Окружения фасада legacy-операций: диалог «прибор не выключен», безопасное сохранение,
 * нормализация и сброс ошибок прибора (MR YES).
 */
class LegacyManagerFacadeEnvironment(
    val legacyNonOffDialogEnv: LegacyNonOffDialogEnvironment,
    val safeSessionSaveLaunchEnv: SafeSessionSaveLaunchEnvironment,
    val legacyNormalizeEnv: LegacyNormalizeEnvironment,
    val legacyNormalizeLaunchEnv: LegacyNormalizeLaunchEnvironment,
    val legacyMrYesLaunchEnv: LegacyMrYesLaunchEnvironment,
    val legacyMrYesEnv: LegacyMrYesEnvironment,
)
