package com.garvimex.hid.deviceops

/** Остановка и перезапуск транспорта прибора. */
object UsbTransportOps {

    fun stop(env: UsbTransportEnvironment) {
        env.disconnectTransport()
        env.clearAndroidSyntheticPath()
        env.resetDevice()
    }

    /** Полный перезапуск: stop, затем подключение и чтение полной информации. */
    fun resetTransport(env: UsbTransportEnvironment) {
        stop(env)
        env.connectTransport()
        env.publishAndroidSyntheticPath()
        env.didConnectDevice()
        env.getFullInfo()
    }
}
