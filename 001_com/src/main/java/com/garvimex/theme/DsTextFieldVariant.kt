package com.garvimex.theme

/** Input field variant: normal or a violation threshold field (own background). */
enum class DsTextFieldVariant { Default, Threshold }
