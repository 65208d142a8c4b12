package com.garvimex.hid.deviceops

/** Зависимости остановки и перезапуска транспорта прибора. */
class UsbTransportEnvironment(
    val disconnectTransport: () -> Unit,
    val connectTransport: () -> Unit,
    val clearAndroidSyntheticPath: () -> Unit,
    val publishAndroidSyntheticPath: () -> Unit,
    val resetDevice: () -> Unit,
    val didConnectDevice: () -> Unit,
    val getFullInfo: () -> Unit,
)
