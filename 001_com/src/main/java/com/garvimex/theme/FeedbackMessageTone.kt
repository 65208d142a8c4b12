package com.garvimex.theme

import androidx.compose.ui.graphics.Color

/** Tone of a short message (banner, toast): sets the icon and colors. */
enum class FeedbackMessageTone { Success, Error, Warning, Neutral }

/**
 * Tone from the message text: by glyphs (✓ ✔ success, ✕ × error, ⚠ warning), else by
 * error or warning words; anything else is [FeedbackMessageTone.Neutral].
 */
fun feedbackMessageTone(message: String): FeedbackMessageTone {
    val m = message.lowercase()
    return when {
        // Glyphs win over words, so "✓ no errors" is a success.
        "✓" in m || "✔" in m -> FeedbackMessageTone.Success
        "✕" in m || "×" in m -> FeedbackMessageTone.Error
        "⚠" in m -> FeedbackMessageTone.Warning
        FEEDBACK_ERROR_WORDS.any { it in m } -> FeedbackMessageTone.Error
        FEEDBACK_WARNING_WORDS.any { it in m } -> FeedbackMessageTone.Warning
        else -> FeedbackMessageTone.Neutral
    }
}

private val FEEDBACK_ERROR_WORDS = listOf("ошибк", "не удалось", "error", "failed")
private val FEEDBACK_WARNING_WORDS = listOf("внимание", "warning")

/** Message banner colors: background, accent (icon, border, toast fill) and text. */
data class FeedbackMessageBannerColors(
    val background: Color,
    val accent: Color,
    val text: Color,
)

/**
 * Tone palette: accent is 600 ([DS.Green600], [DS.Red600], [DS.Blue600]) and
 * amber-500 ([DS.Amber500]); background is a light 50 shade or the accent with alpha in the dark theme;
 * text is 800 in the light theme and 300 in the dark.
 */
fun feedbackMessageBannerColors(tone: FeedbackMessageTone, isDark: Boolean): FeedbackMessageBannerColors =
    when (tone) {
        FeedbackMessageTone.Success -> FeedbackMessageBannerColors(
            background = if (isDark) DS.Green600.copy(alpha = 0.16f) else Color(0xFFF0FDF4),
            accent = DS.Green600,
            text = if (isDark) Color(0xFF86EFAC) else Color(0xFF166534),
        )
        FeedbackMessageTone.Error -> FeedbackMessageBannerColors(
            background = if (isDark) DS.Red600.copy(alpha = 0.18f) else Color(0xFFFEF2F2),
            accent = DS.Red600,
            text = if (isDark) Color(0xFFFCA5A5) else Color(0xFF991B1B),
        )
        FeedbackMessageTone.Warning -> FeedbackMessageBannerColors(
            background = if (isDark) DS.Amber500.copy(alpha = 0.16f) else Color(0xFFFFFBEB),
            accent = DS.Amber500,
            text = if (isDark) Color(0xFFFCD34D) else Color(0xFF92400E),
        )
        FeedbackMessageTone.Neutral -> FeedbackMessageBannerColors(
            background = if (isDark) DS.Blue600.copy(alpha = 0.18f) else Color(0xFFEFF6FF),
            accent = DS.Blue600,
            text = if (isDark) Color(0xFF93C5FD) else Color(0xFF1E40AF),
        )
    }

/** Message text and icon color, [FeedbackMessageBannerColors.text]. */
fun feedbackMessageTextColor(tone: FeedbackMessageTone, isDark: Boolean): Color =
    feedbackMessageBannerColors(tone, isDark).text
