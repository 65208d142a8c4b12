package com.garvimex.hid.deviceops

/** Stopping and restarting the device transport. */
object UsbTransportOps {

    fun stop(env: UsbTransportEnvironment) {
        env.disconnectTransport()
        env.clearAndroidSyntheticPath()
        env.resetDevice()
    }

    /** Full restart: stop, then connect and read the full info. */
    fun resetTransport(env: UsbTransportEnvironment) {
        stop(env)
        env.connectTransport()
        env.publishAndroidSyntheticPath()
        env.didConnectDevice()
        env.getFullInfo()
    }
}
