package com.garvimex.verification

/** One verification record from the registry; all but the instrument number and id may be absent. */
data class MeterVerificationRecord(
    val vriId: String,
    val miNumber: String,
    val miModification: String?,
    val mitypeTitle: String?,
    val mitypeType: String?,
    val mitypeNumber: String?,
    val verificationDate: String?,
    val validDate: String?,
    val resultDocType: String?,
    val resultDocNum: String?,
    val additionalInfo: String?,
    val orgTitle: String?,
    val vriLink: String?,
    val fgisTypeUrl: String?,
)
