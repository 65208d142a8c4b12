package com.garvimex.hid.deviceops

/**
 * Environments of the legacy operations facade: the "device not turned off" dialog, safe save,
 * normalization and device error reset (MR YES).
 */
class LegacyManagerFacadeEnvironment(
    val legacyNonOffDialogEnv: LegacyNonOffDialogEnvironment,
    val safeSessionSaveLaunchEnv: SafeSessionSaveLaunchEnvironment,
    val legacyNormalizeEnv: LegacyNormalizeEnvironment,
    val legacyNormalizeLaunchEnv: LegacyNormalizeLaunchEnvironment,
    val legacyMrYesLaunchEnv: LegacyMrYesLaunchEnvironment,
    val legacyMrYesEnv: LegacyMrYesEnvironment,
)
