package com.garvimex.hid.deviceops

/** Clears host measure caches (data, builder, session cache, serial number, last measure). */
object HostMeasurementCacheOps {

    fun clear(env: HostMeasurementCacheEnvironment) {
        env.clearData()
        env.clearDeviceDataFlow()
        env.clearDataBuilder()
        env.clearSessionCache()
        env.resetHostSerial()
        env.clearLastMeasure()
    }
}
