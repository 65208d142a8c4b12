package com.garvimex.verification

import java.time.LocalDate

/** Result of [FgisMeterVerification.check]: the registry answer or an error with a user text. */
sealed class MeterVerificationOutcome {
    /** There may be no records: then primaryRecord = null and isValid = false. */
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
