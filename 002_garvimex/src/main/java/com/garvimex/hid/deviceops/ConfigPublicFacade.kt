/*
 * Every call reads a fresh environment from the provider, so a changed device or platform is seen
 * on the next call. Each call then passes that environment's parts to ConfigWriteOps,
 * ConfigWriteRunner, AdjustRefreshOps or AdjustWriteOps. The error property reads and writes the
 * field held by ConfigWriteOps, so the facade and the ops share one last-error value.
 */
package com.garvimex.hid.deviceops

/**
 * Thin public facade over config operations.
 * Collaborators are supplied per call via [envProvider].
 */
class ConfigPublicFacade(
    private val configOps: ConfigWriteOps,
    private val envProvider: () -> ConfigPublicFacadeEnvironment,
) {
    var lastConfigWriteError: String?
        get() = configOps.lastConfigWriteErrorValue
        internal set(value) {
            configOps.lastConfigWriteErrorValue = value
        }

    fun isConfigWriteAllowed(): Boolean {
        val current = envProvider()
        return configOps.isConfigWriteAllowed(
            device = current.currentDevice(),
            platform = current.platform(),
            trainingDemoActive = current.trainingDemoActive(),
        )
    }

    fun writeConfig(): Boolean {
        val current = envProvider()
        return ConfigWriteRunner.writeDeviceConfig(current.configWriteEnv)
    }

    fun refreshAdjustFromDevice(): Boolean {
        val current = envProvider()
        return AdjustRefreshOps.refreshFromDevice(current.adjustRefreshEnv)
    }

    fun writeAdjust(payload: ByteArray): Boolean {
        val current = envProvider()
        return AdjustWriteOps.writeAdjust(current.adjustWriteEnv, payload)
    }
}
