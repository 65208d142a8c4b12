package com.garvimex.verification

/** Одна запись о поверке из ответа ФГИС; всё, кроме номера СИ и id, может отсутствовать. */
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
