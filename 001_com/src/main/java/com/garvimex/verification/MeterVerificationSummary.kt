package com.garvimex.verification

/** Готовый к показу итог проверки: заголовок, строки и ссылка на реестр (RU/EN). */
data class MeterVerificationSummary(
    val tone: MeterVerificationTone,
    val headlineRu: String,
    val headlineEn: String,
    val linesRu: List<String>,
    val linesEn: List<String>,
    val fgisUserLink: String?,
) {
    /** Ссылка на запись в реестре ФГИС для карточки результата. */
    val registryUrl: String?
        get() = fgisUserLink
}
