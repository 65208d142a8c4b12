package com.garvimex.device

/**
 * Вид хвоста кадра конфигурации после поля is_scheduler (см. [DeviceConfig]):
 * - [STANDARD] — fdef u32, байт флагов, при кадре от 77 байт — пороги тревоги;
 * - [DELAY] — задержка старта: fdef, tcnt, rsrv, rsrv, байт мигания.
 */
enum class DeviceConfigParamKind {
    STANDARD,
    DELAY,
    ;

    companion object {
        /**
         * Кадр STANDARD с порогами, в котором перед байтом флагов стоят 4 байта start_delay:
         * типы 1–3 (T, RHT, 2PT) с битом тревог (бит 0) и битом задержки старта (бит 2) в exid1.
         */
        fun overlayStartDelayInHazardBlockEcl(typeInt: Int, exid1: Int): Boolean =
            typeInt in 1..3 && (exid1 and 0x01) != 0 && (exid1 and 0x04) != 0
    }
}
