package com.garvimex.hid

/**
 * Обратные вызовы [DeviceService] о слотах HID; реализует [DeviceManager].
 * DeviceService вызывает их после освобождения usbLock.
 */
interface DeviceServiceDelegate {
    /** Набор открытых path изменился (после каждого открытия и закрытия слота). */
    fun usbHidPathsChanged(paths: List<String>)

    /** Открыт первый слот сессии (0 → 1). */
    fun didConnectDevice()

    /** Закрыт последний слот, а также при stop()/reset(). */
    fun didDisconnectDevice()

    /** Активный path сменился, а другие слоты остались открыты. */
    fun activeHidSwitched()

    /** true, пока getFullInfo после подключения нужно отложить (идёт legacy-последовательность). */
    fun shouldDeferGetFullInfoAfterUsbAttach(): Boolean
}
