package com.garvimex.hid.deviceops

/** Steps for clearing host measure caches. */
class HostMeasurementCacheEnvironment(
    val clearEclFile: () -> Unit,
    val clearDeviceDataFlow: () -> Unit,
    val clearDataBuilder: () -> Unit,
    val clearEclCache: () -> Unit,
    val resetHostSerial: () -> Unit,
    val clearLastMeasure: () -> Unit,
)
