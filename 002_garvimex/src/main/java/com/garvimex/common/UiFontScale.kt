/*
 * Lists UI font size multipliers from 0.9 to 1.3, with fromStorage turning a stored string into
 * one of them.
 */
package com.garvimex.common

/**
 * Пользовательский множитель размеров шрифта в UI.
 */
enum class UiFontScale(val multiplier: Float) {
    SMALL(0.9f),
    MEDIUM(1f),
    LARGE(1.15f),
    EXTRA_LARGE(1.3f),
    ;

    companion object {
        /**
         * Matching ignores case, and "xl" or "xlarge" also give EXTRA_LARGE; null or unrecognized
         * text gives MEDIUM.
         */
        fun fromStorage(raw: String?): UiFontScale =
            when (raw?.uppercase()) {
                SMALL.name -> SMALL
                MEDIUM.name -> MEDIUM
                LARGE.name -> LARGE
                EXTRA_LARGE.name, "XL", "XLARGE" -> EXTRA_LARGE
                else -> MEDIUM
            }
    }
}
