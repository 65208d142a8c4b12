package com.garvimex.hid.deviceops

/** Сброс хостовых кешей измерений (данные, построитель, кеш сессий, серийный номер, последнее измерение). */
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
