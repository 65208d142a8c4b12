package com.garvimex.device

/** Поле формы порогов тревоги (см. [validateHazardInputs]). */
enum class HazardField {
    UpperMain,
    UpperRh,
    UpperTime,
    LowerMain,
    LowerRh,
    LowerTime,
}
