/*
 * Fixed identity and limits for the demo device: HID path, serial, name, history cap.
 */
package com.garvimex.training

object TrainingDemoConstants {
    const val USB_PATH: String = "training-demo://eclerk"
    const val SERIAL: Int = 900001
    const val DEVICE_NAME: String = "Demo / Cold storage"
    const val ONLINE_HISTORY_POINTS: Int = 40
}
