package com.garvimex.hid.deviceops

/**
 * Environments of the violation threshold facade: launching and running a threshold write, latch reset.
 */
class HazardManagerFacadeEnvironment(
    val hazardConfigWriteLaunchEnv: HazardConfigWriteLaunchEnvironment,
    val hazardConfigWriteEnv: HazardConfigWriteEnvironment,
    val hazardLatchClearLaunchEnv: HazardLatchClearLaunchEnvironment,
)
