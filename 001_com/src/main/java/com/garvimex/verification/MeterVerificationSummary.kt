package com.garvimex.verification

/** Verification result ready to show: title, lines and a registry link (RU/EN). */
data class MeterVerificationSummary(
    val tone: MeterVerificationTone,
    val headlineRu: String,
    val headlineEn: String,
    val linesRu: List<String>,
    val linesEn: List<String>,
    val fgisUserLink: String?,
) {
    /** Link to the registry record for the result card. */
    val registryUrl: String?
        get() = fgisUserLink
}
