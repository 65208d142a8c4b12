package com.garvimex.device

/**
 * Kind of config frame tail after the is_scheduler field (see [DeviceConfig]):
 * - [STANDARD]: fdef u32, a flags byte, alarm thresholds if the frame is 77 bytes or more;
 * - [DELAY]: start delay: fdef, tcnt, rsrv, rsrv, blink byte.
 */
enum class DeviceConfigParamKind {
    STANDARD,
    DELAY,
    ;

    companion object {
        /**
         * STANDARD frame with thresholds that has 4 start_delay bytes before the flags byte:
         * types 1–3 (T, RHT, 2PT) with the alarm bit (bit 0) and the start delay bit (bit 2) in exid1.
         */
        fun overlayStartDelayInHazardBlockEcl(typeInt: Int, exid1: Int): Boolean =
            typeInt in 1..3 && (exid1 and 0x01) != 0 && (exid1 and 0x04) != 0
    }
}
