package com.garvimex.theme

import androidx.compose.ui.graphics.Color

/** Тон короткого сообщения (баннер, тост): задаёт иконку и цвета. */
enum class FeedbackMessageTone { Success, Error, Warning, Neutral }

/**
 * Тон по тексту сообщения: по значкам (✓ ✔ — успех, ✕ × — ошибка, ⚠ — предупреждение), иначе по
 * словам об ошибке или предупреждении; всё прочее — [FeedbackMessageTone.Neutral].
 */
fun feedbackMessageTone(message: String): FeedbackMessageTone {
    val m = message.lowercase()
    return when {
        // Glyphs win over words, so "✓ ошибок нет" is a success.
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

/** Цвета баннера сообщения: фон, акцент (иконка, рамка, заливка тоста) и текст. */
data class FeedbackMessageBannerColors(
    val background: Color,
    val accent: Color,
    val text: Color,
)

/**
 * Палитра тонов (Tailwind): акцент — 600 ([DS.Green600], [DS.Red600], [DS.Blue600]) и
 * amber-500 ([DS.Amber500]); фон — светлый оттенок 50 или акцент с прозрачностью в тёмной теме;
 * текст — 800 в светлой теме и 300 в тёмной.
 */
fun feedbackMessageBannerColors(tone: FeedbackMessageTone, isDark: Boolean): FeedbackMessageBannerColors =
    when (tone) {
        FeedbackMessageTone.Success -> FeedbackMessageBannerColors(
            background = if (isDark) Color(0xFF16A34A).copy(alpha = 0.16f) else Color(0xFFF0FDF4),
            accent = Color(0xFF16A34A),
            text = if (isDark) Color(0xFF86EFAC) else Color(0xFF166534),
        )
        FeedbackMessageTone.Error -> FeedbackMessageBannerColors(
            background = if (isDark) Color(0xFFDC2626).copy(alpha = 0.18f) else Color(0xFFFEF2F2),
            accent = Color(0xFFDC2626),
            text = if (isDark) Color(0xFFFCA5A5) else Color(0xFF991B1B),
        )
        FeedbackMessageTone.Warning -> FeedbackMessageBannerColors(
            background = if (isDark) Color(0xFFF59E0B).copy(alpha = 0.16f) else Color(0xFFFFFBEB),
            accent = Color(0xFFF59E0B),
            text = if (isDark) Color(0xFFFCD34D) else Color(0xFF92400E),
        )
        FeedbackMessageTone.Neutral -> FeedbackMessageBannerColors(
            background = if (isDark) Color(0xFF2563EB).copy(alpha = 0.18f) else Color(0xFFEFF6FF),
            accent = Color(0xFF2563EB),
            text = if (isDark) Color(0xFF93C5FD) else Color(0xFF1E40AF),
        )
    }

/** Цвет текста и иконки сообщения — [FeedbackMessageBannerColors.text]. */
fun feedbackMessageTextColor(tone: FeedbackMessageTone, isDark: Boolean): Color =
    feedbackMessageBannerColors(tone, isDark).text
