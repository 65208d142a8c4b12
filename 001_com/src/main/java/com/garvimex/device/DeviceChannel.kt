package com.garvimex.device

/**
 * Канал измерений прибора: подпись [chName] и физическая величина [chType].
 */
data class DeviceChannel(
    val chName: String,
    val chType: Type,
) {
    /** Физическая величина канала; [unit] — базовая единица, в которой декодируются значения. */
    enum class Type(val unit: String) {
        TEMPERATURE("°C"),
        WETNESS("%"),
        /** Давление в гПа. */
        PRESSURE("hPa"),
        /** Давление в кгс/см². */
        PRESSURE_KGF("кгс/см²"),
        NONE(""),
    }
}
