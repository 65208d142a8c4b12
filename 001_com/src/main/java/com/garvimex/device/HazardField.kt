package com.garvimex.device

/** Alarm threshold form field (see [validateHazardInputs]). */
enum class HazardField {
    UpperMain,
    UpperRh,
    UpperTime,
    LowerMain,
    LowerRh,
    LowerTime,
}
