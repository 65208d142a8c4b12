package com.garvimex.hid.deviceops

/** Dependencies for stopping and restarting the device transport. */
class UsbTransportEnvironment(
    val disconnectTransport: () -> Unit,
    val connectTransport: () -> Unit,
    val clearAndroidSyntheticPath: () -> Unit,
    val publishAndroidSyntheticPath: () -> Unit,
    val resetDevice: () -> Unit,
    val didConnectDevice: () -> Unit,
    val getFullInfo: () -> Unit,
)
