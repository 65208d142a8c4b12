package com.garvimex.hid.deviceops

/** Clears host measure caches (data, builder, session cache, serial number, last measure). */
object HostMeasurementCacheOps {

    fun clear(env: HostMeasurementCacheEnvironment) {
        env.clearEclFile()
        env.clearDeviceDataFlow()
        env.clearDataBuilder()
        env.clearEclCache()
        env.resetHostSerial()
        env.clearLastMeasure()
    }
}
