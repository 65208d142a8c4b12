package com.garvimex.hid.deviceops

/** Шаги очистки хостовых кешей измерений. */
class HostMeasurementCacheEnvironment(
    val clearEclFile: () -> Unit,
    val clearDeviceDataFlow: () -> Unit,
    val clearDataBuilder: () -> Unit,
    val clearEclCache: () -> Unit,
    val resetHostSerial: () -> Unit,
    val clearLastMeasure: () -> Unit,
)
