package com.garvimex.device

/**
 * A device measuring channel: label [chName] and physical quantity [chType].
 */
data class DeviceChannel(
    val chName: String,
    val chType: Type,
) {
    /** Physical quantity of the channel; [unit] is the base unit values are decoded in. */
    enum class Type(val unit: String) {
        TEMPERATURE("°C"),
        WETNESS("%"),
        /** Pressure in hPa. */
        PRESSURE("hPa"),
        /** Pressure in kgf/cm². */
        PRESSURE_KGF("кгс/см²"),
        NONE(""),
    }
}
