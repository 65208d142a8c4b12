package com.garvimex.theme

/** Вариант поля ввода: обычное или поле порога нарушения (свой фон). */
enum class DsTextFieldVariant { Default, Threshold }
