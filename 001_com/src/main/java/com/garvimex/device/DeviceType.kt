package com.garvimex.device

/**
 * Device model by the type byte of the GET_DEVICE_TYPE answer (and of the .ecl header).
 *
 * @property typeByte type code on the wire: T=1, RHT=2, 2PT=3, K=4, WS=5, P=6, MA=7, 2MV=8
 * @property title model name
 * @property channels channels in the order of raw measure values
 * @property channelsNumber number of 16-bit values in one measure; 0 for single-channel MA/2MV,
 *   whose memory is read as a stream of single u16 (`DeviceAdjust.decode(Int)`)
 * @property memorySize size of the ring measure memory in bytes (GET_DATA and MFT addresses)
 */
enum class DeviceType(
    val typeByte: Byte,
    val title: String,
    val channels: List<DeviceChannel>,
    val channelsNumber: Int,
    val memorySize: Int,
) {
    ECLERK_M_T(
        1, "EClerk-M-T",
        listOf(DeviceChannel("T", DeviceChannel.Type.TEMPERATURE)),
        1, DATA_MEMORY_BYTES,
    ),
    ECLERK_M_RHT(
        2, "EClerk-M-RHT",
        listOf(
            DeviceChannel("T", DeviceChannel.Type.TEMPERATURE),
            DeviceChannel("RH", DeviceChannel.Type.WETNESS),
        ),
        2, DATA_MEMORY_BYTES,
    ),
    ECLERK_M_2PT(
        3, "EClerk-M-2PT",
        listOf(
            DeviceChannel("T1", DeviceChannel.Type.TEMPERATURE),
            DeviceChannel("T2", DeviceChannel.Type.TEMPERATURE),
        ),
        2, DATA_MEMORY_BYTES,
    ),
    ECLERK_M_K(
        4, "EClerk-M-K",
        listOf(
            DeviceChannel("T раб.", DeviceChannel.Type.TEMPERATURE),
            DeviceChannel("T хол.", DeviceChannel.Type.TEMPERATURE),
        ),
        2, DATA_MEMORY_BYTES,
    ),
    ECLERK_M_WS(
        5, "EClerk-M-RHTP",
        listOf(
            DeviceChannel("T", DeviceChannel.Type.TEMPERATURE),
            DeviceChannel("RH", DeviceChannel.Type.WETNESS),
            DeviceChannel("T_bmp", DeviceChannel.Type.TEMPERATURE),
            DeviceChannel("P", DeviceChannel.Type.PRESSURE),
        ),
        4, DATA_MEMORY_BYTES,
    ),
    ECLERK_M_P(
        6, "EClerk-M-P",
        listOf(
            DeviceChannel("T", DeviceChannel.Type.TEMPERATURE),
            DeviceChannel("P", DeviceChannel.Type.PRESSURE),
        ),
        2, DATA_MEMORY_BYTES,
    ),
    ECLERK_M_MA(
        7, "EClerk-M-mA",
        listOf(DeviceChannel("I", DeviceChannel.Type.NONE)),
        0, DATA_MEMORY_BYTES,
    ),
    ECLERK_M_2MV(
        8, "EClerk-M-2mV",
        listOf(DeviceChannel("U", DeviceChannel.Type.NONE)),
        0, DATA_MEMORY_BYTES,
    ),
    UNKNOWN(
        0, "EClerk",
        emptyList(),
        0, DATA_MEMORY_BYTES,
    ),
    ;

    /**
     * Channels for the screen, charts and reports: (raw index, channel) pairs without the pressure
     * sensor's internal temperature `T_bmp` (ECLERK_M_WS).
     */
    fun uiChannelEntries(): List<Pair<Int, DeviceChannel>> =
        channels.mapIndexed { index, channel -> index to channel }
            .filter { (_, channel) -> !channel.chName.equals("T_bmp", ignoreCase = true) }

    companion object {
        /** Type by code; an unknown code gives [UNKNOWN]. */
        fun fromByte(value: Byte): DeviceType = entries.firstOrNull { it != UNKNOWN && it.typeByte == value } ?: UNKNOWN
    }
}

/** Ring measure memory: 256 KiB on all models. */
private const val DATA_MEMORY_BYTES: Int = 0x40000
