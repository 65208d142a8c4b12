package com.garvimex.verification

import java.time.LocalDate

/** Итог [FgisMeterVerification.check]: ответ реестра или ошибка с текстом для пользователя. */
sealed class MeterVerificationOutcome {
    /** Записей может не быть: тогда primaryRecord = null и isValid = false. */
    data class Success(
        val records: List<MeterVerificationRecord>,
        val primaryRecord: MeterVerificationRecord?,
        val validUntil: LocalDate?,
        val isValid: Boolean,
        val hasUnfitNotice: Boolean,
        val summary: MeterVerificationSummary,
    ) : MeterVerificationOutcome()

    data class Failure(
        val messageRu: String,
        val messageEn: String,
    ) : MeterVerificationOutcome()
}
