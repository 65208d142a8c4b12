package com.garvimex.hid.deviceops

/** Steps for clearing host measure caches. */
class HostMeasurementCacheEnvironment(
    val clearData: () -> Unit,
    val clearDeviceDataFlow: () -> Unit,
    val clearDataBuilder: () -> Unit,
    val clearSessionCache: () -> Unit,
    val resetHostSerial: () -> Unit,
    val clearLastMeasure: () -> Unit,
)
