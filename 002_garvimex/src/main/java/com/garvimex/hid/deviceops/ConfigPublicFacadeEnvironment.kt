/*
 * Bundles device, platform and demo-mode state, read on demand, with the prepared environments
 * that each facade operation passes on.
 */
package com.garvimex.hid.deviceops

import com.garvimex.common.Platform
import com.garvimex.device.Device

class ConfigPublicFacadeEnvironment(
    val currentDevice: () -> Device?,
    val platform: () -> Platform,
    val trainingDemoActive: () -> Boolean,
    val configWriteEnv: ConfigWriteEnvironment,
    val adjustRefreshEnv: AdjustRefreshEnvironment,
    val adjustWriteEnv: AdjustWriteEnvironment,
)
