/*
 * Checks whether a metering device has a current verification record in the FGIS metrology
 * registry and turns the answer into a bilingual outcome. check picks a type registry number from
 * the device's manufacture date and passes it to checkGet. checkGet validates the configured base
 * URL, sends one filtered GET query and parses the JSON into records. It then re-filters those
 * records locally, picks the newest one and judges its validity and any unfitness notice. The work
 * runs on the IO dispatcher under one overall timeout, and every error except caller cancellation
 * becomes a Failure. The object holds no mutable state, only formatters, the JSON parser and the
 * Moscow zone used for date decisions.
 */
package com.garvimex.verification

import com.garvimex.device.Device
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object FgisMeterVerification {

    /**
     * Per-connection socket limits for the single GET request: 12 s to connect and 28 s between
     * reads.
     */
    private const val HTTP_CONNECT_TIMEOUT_MS = 12_000
    private const val HTTP_READ_TIMEOUT_MS = 28_000

    /**
     * Budget for the whole check. It equals the connect and read limits added together, so a
     * request that uses up both socket limits ends at about the same moment.
     */
    private const val CHECK_TIMEOUT_MS = 40_000L

    /**
     * Manufacture dates strictly before this cutoff map to the older registry number; the cutoff
     * day itself maps to the newer one.
     */
    private val METER_TYPE_REGISTRY_CUTOFF: LocalDate = LocalDate.of(2021, 1, 1)

    private const val METER_TYPE_REGISTRY_BEFORE_2021 = "61870-15"

    private const val METER_TYPE_REGISTRY_FROM_2021 = "80931-21"

    /**
     * Unknown keys are ignored so that records carrying extra registry fields still parse, and
     * lenient mode accepts loosely formatted JSON.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Tried in this order on the whole trimmed string: the single-digit day/month pattern first,
     * then the two-digit one, then ISO.
     */
    private val dateFmtFlexible = listOf(
        DateTimeFormatter.ofPattern("d.M.yyyy"),
        DateTimeFormatter.ofPattern("dd.MM.yyyy"),
        DateTimeFormatter.ISO_LOCAL_DATE,
    )
    private val dateFmtDisplay = DateTimeFormatter.ofPattern("dd.MM.yyyy")

    /**
     * Returns the trimmed URL unchanged after checking it. Every rejection is an
     * IllegalArgumentException whose message friendlyVerificationFailure later shows to the user.
     * The host is checked before the scheme, so a value without a host reports the missing host
     * even when its scheme is wrong.
     */
    fun validateMeterVerificationBaseUrl(baseUrl: String): String {
        val trimmed = baseUrl.trim()
        require(trimmed.isNotEmpty()) { "Meter verification base URL is empty" }
        val uri = runCatching { URI(trimmed) }.getOrElse {
            throw IllegalArgumentException("Invalid meter verification base URL")
        }
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        val host = uri.host?.lowercase(Locale.ROOT)
        require(!host.isNullOrBlank()) { "Meter verification base URL has no host" }
        require(scheme == "https") { "Meter verification base URL must use https" }
        return trimmed
    }

    /**
     * The serial is taken from the device's string form, and the registry number depends only on
     * the manufacture date.
     */
    suspend fun check(device: Device): MeterVerificationOutcome {
        val serial = device.serialNumber.toString().trim()
        val mitNumber = meterTypeRegistryNumberForManufactureDate(device.config.dateManufactured)
        return checkGet(serial, mitNumber)
    }

    suspend fun checkGet(
        serialNumber: String,
        mitNumber: String,
    ): MeterVerificationOutcome = withContext(Dispatchers.IO) {
        try {
            withTimeout(CHECK_TIMEOUT_MS) {
                val serial = serialNumber.trim()
                val mit = mitNumber.trim()
                // A serial of "0" is treated the same as an empty serial, and no request is made.
                if (serial.isEmpty() || serial == "0") {
                    return@withTimeout MeterVerificationOutcome.Failure(
                        messageRu = "Без серийного номера прибора проверку сделать нельзя.",
                        messageEn = "A serial number is required to run this check.",
                    )
                }
                if (mit.isEmpty()) {
                    return@withTimeout MeterVerificationOutcome.Failure(
                        messageRu = "Не указан номер типа СИ в госреестре.",
                        messageEn = "SI type registry number is required.",
                    )
                }
                // The base URL is read from preferences and validated on every call, so a changed
                // setting takes effect on the next check.
                val base = validateMeterVerificationBaseUrl(MeterVerificationPrefs.baseUrl())
                val url = buildFgisSelectUrl(base, serial, mit)
                val body = httpGet(url)
                val parsed = parseRecords(body)
                // The server query already filters by both values, but the records are checked
                // again here with looser, format-tolerant comparisons so that a mismatching record
                // is not taken as this meter's.
                val filtered = parsed
                    .filter { rec -> serialMatches(rec.miNumber, serial) }
                    .filter { rec -> registryNumberMatches(rec.mitypeNumber, mit) }
                // Having no matching records is reported as a Success with a WARNING summary, not
                // as a Failure, because the registry did answer.
                if (filtered.isEmpty()) {
                    return@withTimeout MeterVerificationOutcome.Success(
                        records = emptyList(),
                        primary = null,
                        validUntil = null,
                        isValidOnCheckDate = false,
                        hasUnfitIssue = false,
                        summary = summaryNotFound(),
                    )
                }
                // The non-null assertion holds because filtered is non-empty at this point.
                val primary = selectPrimaryRecord(filtered)!!
                val validDate = parseRuDate(primary.validDate)
                val hasUnfit = isUnfitNoticeForRecord(primary)
                // An unparsable but present validity date is trusted unless the registry reports unfitness.
                val valid = if (validDate != null) {
                    // Today is taken in Moscow time, and the validity date itself counts as still
                    // valid: a record valid until today gives true, and one valid until yesterday
                    // gives false.
                    !validDate.isBefore(LocalDate.now(moscowZone))
                } else {
                    !primary.validDate.isNullOrBlank() && !hasUnfit
                }
                MeterVerificationOutcome.Success(
                    records = filtered,
                    primary = primary,
                    validUntil = validDate,
                    isValidOnCheckDate = valid,
                    hasUnfitIssue = hasUnfit,
                    summary = buildSummaryPrimary(primary, valid, hasUnfit, filtered.size),
                )
            }
        } catch (e: TimeoutCancellationException) {
            val (ru, en) = friendlyVerificationFailure(e)
            MeterVerificationOutcome.Failure(messageRu = ru, messageEn = en)
        } catch (e: CancellationException) {
            // Cancellation by the caller is rethrown so that structured concurrency still works;
            // it is not turned into a Failure message.
            throw e
        } catch (e: Exception) {
            val (ru, en) = friendlyVerificationFailure(e)
            MeterVerificationOutcome.Failure(messageRu = ru, messageEn = en)
        }
    }

    /**
     * Exposes the same validation and query building as checkGet without touching the network. An
     * invalid base URL throws here.
     */
    fun buildFgisSelectUrlForTest(
        serialNumber: String,
        mitNumber: String,
        baseUrl: String = MeterVerificationPrefs.baseUrl(),
    ): String {
        val base = validateMeterVerificationBaseUrl(baseUrl)
        return buildFgisSelectUrl(
            base,
            serialNumber.trim(),
            mitNumber.trim(),
        )
    }

    private fun summaryNotFound(): MeterVerificationSummary =
        MeterVerificationSummary(
            tone = MeterVerificationTone.WARNING,
            headlineRu = "Записей о поверке не найдено",
            headlineEn = "No verification records found",
            linesRu = emptyList(),
            linesEn = emptyList(),
            fgisUserLink = null,
        )

    /**
     * Chooses the link to show the user, in this order: a direct link that already points to a
     * results page, then a results page built from vriId, then any direct link, then the type
     * page. Each candidate goes through sanitizeFgisUserLink, which can turn it into null.
     */
    private fun bestFgisUserLink(rec: MeterVerificationRecord): String? {
        val direct = normalizeFgisHttpUrl(rec.vriLink)
        if (direct != null && isVerificationResultUrl(direct)) return sanitizeFgisUserLink(direct)
        vriResultsPageFromVriId(rec.vriId)?.let { return sanitizeFgisUserLink(it) }
        if (direct != null) return sanitizeFgisUserLink(direct)
        return sanitizeFgisUserLink(normalizeFgisHttpUrl(rec.fgisTypeUrl))
    }

    /**
     * Accepts only https URLs on the two registry host names, compared without regard to case. The
     * URL is rebuilt from its parts, so user-info is dropped and the host is lowercased. Port 443
     * is omitted and any other explicit port is kept. The path, query and fragment stay in their
     * raw encoded form. Anything else, including unparsable text, returns null.
     */
    fun sanitizeFgisUserLink(url: String?): String? {
        val trimmed = url?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val uri = runCatching { URI(trimmed) }.getOrNull() ?: return null
        if (!uri.scheme.equals("https", ignoreCase = true)) return null
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        if (host != "fgis.gost.ru" && host != "www.fgis.gost.ru") return null
        val path = (uri.rawPath ?: uri.path ?: "").ifEmpty { "/" }
        return buildString {
            append("https://")
            append(host)
            if (uri.port > 0 && uri.port != 443) {
                append(':')
                append(uri.port)
            }
            append(path)
            if (!uri.rawQuery.isNullOrEmpty()) {
                append('?')
                append(uri.rawQuery)
            }
            if (!uri.rawFragment.isNullOrEmpty()) {
                append('#')
                append(uri.rawFragment)
            }
        }
    }

    private fun isVerificationResultUrl(url: String): Boolean =
        url.contains("/cm/results/", ignoreCase = true)

    /**
     * Relative paths are placed under the registry's https origin, and http links are rewritten to
     * https. Other schemes and bare text return null.
     */
    private fun normalizeFgisHttpUrl(url: String?): String? {
        val u = url?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return when {
            u.startsWith("/") -> "https://fgis.gost.ru$u"
            u.length >= 7 && u.substring(0, 7).equals("http://", ignoreCase = true) ->
                "https://" + u.substring(7)
            u.startsWith("https://", ignoreCase = true) -> u
            else -> null
        }
    }

    /**
     * If the id is already a URL to a results page, it is used as it is. Otherwise the id is
     * appended to the results path, so "12345" becomes the page for "1-12345", while "3-12345" and
     * non-numeric ids are appended unchanged.
     */
    private fun vriResultsPageFromVriId(vriId: String): String? {
        val raw = vriId.trim().takeIf { it.isNotEmpty() } ?: return null
        normalizeFgisHttpUrl(raw)?.let { u ->
            if (isVerificationResultUrl(u)) return u
        }
        // Bare numeric ids get the default "1-" prefix of the results page.
        val suffix = when {
            Regex("^\\d+-\\d+$").matches(raw) -> raw
            raw.all { it.isDigit() } -> "1-$raw"
            else -> raw
        }
        return "https://fgis.gost.ru/fundmetrology/cm/results/$suffix"
    }

    private fun buildSummaryPrimary(
        primary: MeterVerificationRecord,
        isValidOnCheckDate: Boolean,
        hasUnfitIssue: Boolean,
        count: Int,
    ): MeterVerificationSummary {
        // An invalid verification takes precedence over an unfitness notice, so a record that has
        // both gets the NEGATIVE tone. WARNING appears only for a record that is still valid but
        // flagged unfit.
        val (tone, hr, he) = when {
            !isValidOnCheckDate ->
                Triple(MeterVerificationTone.NEGATIVE, "Поверка не действует", "Verification expired")
            hasUnfitIssue ->
                Triple(MeterVerificationTone.WARNING, "В реестре: непригодность", "Unfit notice in registry")
            else ->
                Triple(MeterVerificationTone.POSITIVE, "Поверка действует", "Verification valid")
        }
        // Unparsable dates still come back here as their raw text, so the summary lines show
        // whatever the registry sent.
        val vd = formatRuDateForDisplay(primary.verificationDate)
        val until = formatRuDateForDisplay(primary.validDate)
        val lineRu = buildString {
            when {
                !vd.isNullOrEmpty() && !until.isNullOrEmpty() ->
                    append("Поверка: ").append(vd).append(" · до ").append(until)
                !until.isNullOrEmpty() ->
                    append("Действительна до ").append(until)
                !vd.isNullOrEmpty() ->
                    append("Дата поверки ").append(vd)
                else ->
                    append("Даты в выдаче не указаны")
            }
            // The row count is added only when more than one record matched. For three matches the
            // Russian line ends with " · записей: 3".
            if (count > 1) append(" · записей: ").append(count)
        }
        val lineEn = buildString {
            when {
                !vd.isNullOrEmpty() && !until.isNullOrEmpty() ->
                    append("Verified ").append(vd).append(" · valid until ").append(until)
                !until.isNullOrEmpty() ->
                    append("Valid until ").append(until)
                !vd.isNullOrEmpty() ->
                    append("Verification date ").append(vd)
                else ->
                    append("No dates in response")
            }
            if (count > 1) append(" · ").append(count).append(" rows")
        }
        val url = bestFgisUserLink(primary)
        return MeterVerificationSummary(
            tone = tone,
            headlineRu = hr,
            headlineEn = he,
            linesRu = listOf(lineRu),
            linesEn = listOf(lineEn),
            fgisUserLink = url,
        )
    }

    /**
     * Returns a three-way answer from free text: true for an explicit fit verdict, false for an
     * explicit unfit verdict, and null when no verdict is found. The normalization folds ё into е,
     * turns full-width colons into ASCII ones and reduces line breaks, tabs, pipes and runs of
     * whitespace to single spaces. After that, "СИ пригодно:\nДа." becomes "си пригодно: да." and
     * matches the first pattern.
     */
    private fun additionalInfoIndicatesFit(info: String?): Boolean? {
        if (info.isNullOrBlank()) return null
        var t = info.lowercase(Locale.ROOT)
            .replace('ё', 'е')
            .replace('：', ':')
        t = t.replace(Regex("[\\r\\n\\t|]+"), " ")
        t = t.replace(Regex("\\s+"), " ").trim()
        // The patterns go from most specific to least specific, and the first one that matches
        // decides. The verdict must be followed by whitespace, the end of the text or one of
        // ".,;", so a value such as "10" does not count as "1".
        if (Regex("""(си|с\s*и)\s+пригодно\s*[:]\s*(да|1)(\s|$|[.,;])""").containsMatchIn(t)) return true
        if (Regex("""(си|с\s*и)\s+пригодно\s*[:]\s*(нет|0)(\s|$|[.,;])""").containsMatchIn(t)) return false
        if (Regex("""пригодно\s*[:]\s*(да|1)(\s|$|[.,;])""").containsMatchIn(t)) return true
        if (Regex("""пригодно\s*[:]\s*(нет|0)(\s|$|[.,;])""").containsMatchIn(t)) return false
        if (Regex("""пригоден\s*[:]\s*(да|1)(\s|$|[.,;])""").containsMatchIn(t)) return true
        if (Regex("""пригоден\s*[:]\s*(нет|0)(\s|$|[.,;])""").containsMatchIn(t)) return false
        return null
    }

    /**
     * Checks only the shape: at least five characters, a Cyrillic or Latin C as the first
     * character, and a hyphen as the second. "С-1234" passes, while "C1234" and "И-1234" do not.
     */
    private fun resultDocNumLooksLikeFitCertificate(s: String?): Boolean {
        val t = s?.trim().orEmpty()
        return t.length >= 5 && (t[0] == 'С' || t[0] == 'C' || t[0] == 'c') && t.getOrNull(1) == '-'
    }

    /**
     * Text naming a certificate or conclusion about suitability is ruled out before the unfitness
     * phrases are tested.
     */
    private fun isUnfitResultDocType(docType: String?): Boolean {
        if (docType.isNullOrBlank()) return false
        val d = docType.lowercase(Locale.ROOT)
            .replace('ё', 'е')
            .replace(Regex("\\s+"), " ")
            .trim()
        if (d.contains("свидетельств") && d.contains("пригод")) return false
        if (d.contains("заключени") && d.contains("пригод")) return false
        if (d.contains(Regex("""извещени\w*\s+о\s+непригодн"""))) return true
        if (d.contains(Regex("""о\s+непригодности"""))) return true
        if (d.contains(Regex("""не\s+пригоден(\s|[.,;]|$)"""))) return true
        if (d.contains(Regex("""непригоден(\s|[.,;]|$)"""))) return true
        return false
    }

    /**
     * The order of the tests decides the result. A number shaped like a fit certificate wins at
     * once; then an explicit verdict in the combined text fields; then only the wording of the
     * document type.
     */
    private fun isUnfitNoticeForRecord(primary: MeterVerificationRecord): Boolean {
        if (resultDocNumLooksLikeFitCertificate(primary.resultDocNum)) return false
        // The three fields are joined with line breaks, so a verdict found in any one of them
        // counts for the whole record.
        val mergedHints = listOf(
            primary.additionalInfo,
            primary.resultDocType,
            primary.resultDocNum,
        ).filterNotNull().joinToString("\n")
        when (additionalInfoIndicatesFit(mergedHints)) {
            true -> return false
            false -> return true
            null -> { }
        }
        if (isUnfitResultDocType(primary.resultDocType)) return true
        return false
    }

    // Meters made before 2021 belong to the older type registry entry.
    internal fun meterTypeRegistryNumberForManufactureDate(dateManufactured: Instant): String {
        // The instant is turned into a local date in the device's default zone, so a manufacture
        // time close to midnight on the cutoff day can fall on either side depending on that zone.
        val d = dateManufactured.atZone(ZoneId.systemDefault()).toLocalDate()
        return if (d.isBefore(METER_TYPE_REGISTRY_CUTOFF)) {
            METER_TYPE_REGISTRY_BEFORE_2021
        } else {
            METER_TYPE_REGISTRY_FROM_2021
        }
    }

    private fun registryNumberMatches(apiNumber: String?, expected: String): Boolean {
        // Only letters and digits are compared, and case is ignored, so "80931-21" matches
        // "8093121". A record without a registry number is accepted.
        val actual = apiNumber?.filter { it.isLetterOrDigit() }.orEmpty()
        if (actual.isEmpty()) return true
        val expectedNormalized = expected.filter { it.isLetterOrDigit() }
        return actual.equals(expectedNormalized, ignoreCase = true)
    }

    // Falls back to comparing only the digits without leading zeros.
    private fun serialMatches(apiNumber: String, deviceSerial: String): Boolean {
        // Whitespace is removed before the exact comparison, so "AB 123" matches "AB123".
        val a = apiNumber.trim().filter { !it.isWhitespace() }
        val b = deviceSerial.trim().filter { !it.isWhitespace() }
        if (a.equals(b, ignoreCase = true)) return true
        // If the exact comparison fails, "00123" and "SN-123" both reduce to "123" and match.
        val da = a.filter { it.isDigit() }.trimStart('0').ifEmpty { "0" }
        val db = b.filter { it.isDigit() }.trimStart('0').ifEmpty { "0" }
        return da == db
    }

    private val moscowZone: ZoneId = ZoneId.of("Europe/Moscow")

    /**
     * Tries formats from strictest to loosest. First the whole string against each flexible
     * format, then a leading day.month.year prefix, then a leading ISO date, with any time part
     * resolved in Moscow. After that the whole string is read as a timestamp, and finally a plain
     * number is read as epoch milliseconds or seconds. Anything else gives null.
     */
    internal fun parseRuDate(s: String?): LocalDate? {
        // Non-breaking spaces are replaced before trimming again, so padding made of them does not
        // block parsing.
        val raw = s?.trim()?.replace('\u00a0', ' ')?.trim().orEmpty()
        if (raw.isEmpty()) return null
        for (fmt in dateFmtFlexible) {
            try {
                return LocalDate.parse(raw, fmt)
            } catch (e: DateTimeParseException) {
                // try the next format
            }
        }
        // This keeps the date when text follows it, such as a time or a note. Only the two
        // day.month.year formats fit this prefix.
        Regex("^(\\d{1,2}\\.\\d{1,2}\\.\\d{4})").find(raw)?.groupValues?.getOrNull(1)?.let { head ->
            dateFmtFlexible.take(2).forEach { fmt ->
                try {
                    return LocalDate.parse(head, fmt)
                } catch (e: DateTimeParseException) {
                    // try the next format
                }
            }
        }
        Regex("^(\\d{4}-\\d{2}-\\d{2})").find(raw)?.groupValues?.getOrNull(1)?.let { iso ->
            if (raw.length > 10 && (raw.contains('T', ignoreCase = true) || raw.contains(' '))) {
                parseInstantLikeToMoscowDate(raw)?.let { return it }
            }
            try {
                return LocalDate.parse(iso, DateTimeFormatter.ISO_LOCAL_DATE)
            } catch (e: DateTimeParseException) {
                // fall through to the remaining formats
            }
        }
        parseInstantLikeToMoscowDate(raw)?.let { return it }
        // Plain numbers are treated as epoch milliseconds or seconds.
        val lng = raw.toLongOrNull()
        if (lng != null) {
            // Values with at least 13 digits are read as milliseconds and values with at least 10
            // digits as seconds. Smaller numbers are not taken as dates.
            if (lng >= 1_000_000_000_000L) {
                return Instant.ofEpochMilli(lng).atZone(moscowZone).toLocalDate()
            }
            if (lng >= 1_000_000_000L) {
                return Instant.ofEpochSecond(lng).atZone(moscowZone).toLocalDate()
            }
        }
        return null
    }

    /**
     * Tries an instant with Z, then a date-time with an offset, then a local date-time taken as
     * Moscow time, then the same with a space in place of T. The first parse that succeeds gives
     * the result.
     */
    private fun parseInstantLikeToMoscowDate(raw: String): LocalDate? {
        return runCatching { Instant.parse(raw).atZone(moscowZone).toLocalDate() }
            .getOrNull()
            ?: runCatching { OffsetDateTime.parse(raw).atZoneSameInstant(moscowZone).toLocalDate() }
                .getOrNull()
            ?: runCatching {
                LocalDateTime.parse(raw, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                    .atZone(moscowZone)
                    .toLocalDate()
            }
                .getOrNull()
            ?: runCatching {
                LocalDateTime.parse(raw.replace(' ', 'T'), DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                    .atZone(moscowZone)
                    .toLocalDate()
            }
                .getOrNull()
    }

    private fun formatRuDateForDisplay(s: String?): String? {
        val raw = s?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Values that cannot be parsed are returned as they are, so the user still sees what the
        // registry sent.
        return parseRuDate(raw)?.format(dateFmtDisplay) ?: raw
    }

    /**
     * The record with the latest verification date wins, and ties are broken by the later validity
     * date. Dates that cannot be parsed count as the minimum date and rank lowest. When two
     * records are still equal, maxWithOrNull keeps the first one in list order.
     */
    internal fun selectPrimaryRecord(records: List<MeterVerificationRecord>): MeterVerificationRecord? {
        return records.maxWithOrNull(
            compareBy<MeterVerificationRecord> { parseRuDate(it.verificationDate) ?: LocalDate.MIN }
                .thenBy { parseRuDate(it.validDate) ?: LocalDate.MIN },
        )
    }

    private fun friendlyVerificationFailure(e: Throwable): Pair<String, String> {
        // The cause chain is followed to its innermost exception, so a socket timeout wrapped in
        // another exception is still recognised.
        val root = generateSequence(e) { it.cause }.last()
        if (root is SocketTimeoutException || root is ConnectException || e is TimeoutCancellationException) {
            return "Сервер ФГИС не отвечает. Проверьте интернет или повторите позже." to
                "FGIS server did not respond. Check your connection or try again later."
        }
        if (root is UnknownHostException) {
            return "Не удалось найти сервер ФГИС. Проверьте интернет." to
                "FGIS host could not be resolved. Check your connection."
        }
        // An IllegalArgumentException at the root, which covers the base URL checks above, has its
        // own message shown in both languages when it has one.
        if (root is IllegalArgumentException) {
            return (root.message ?: "Некорректный адрес сервера поверки.") to
                (root.message ?: "Invalid verification server URL.")
        }
        return "Проверку сейчас выполнить не удалось. Проверьте интернет и попробуйте ещё раз позже." to
            "Couldn’t run the check right now. Check your internet and try again later."
    }

    /**
     * Trailing slashes are removed from the base before the query is added. The two fq parameters
     * filter by serial and registry number, and q=* matches everything else.
     */
    private fun buildFgisSelectUrl(base: String, serial: String, mitNumber: String): String {
        val endpoint = base.trimEnd('/')
        val fq1 = "mi.number:${urlEncodePathSafe(serial)}"
        val fq2 = "mi.mitnumber:${urlEncodePathSafe(mitNumber)}"
        return "$endpoint?fq=$fq1&fq=$fq2&q=*"
    }

    private fun urlEncodePathSafe(s: String): String {
        // URLEncoder encodes a space as '+', which is replaced with %20 here. A literal '+' in the
        // input has already become %2B, so it is not affected.
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20")
    }

    /**
     * This call blocks the thread, which is why it is only called inside the IO dispatcher. A
     * response outside 2xx throws IllegalStateException carrying the code and the first 500
     * characters of the error body, and the connection is closed in every case.
     */
    private fun httpGet(urlStr: String): String {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = HTTP_CONNECT_TIMEOUT_MS
        conn.readTimeout = HTTP_READ_TIMEOUT_MS
        conn.setRequestProperty("Accept", "application/json,text/json,*/*")
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) EClerk/2.0")
        return try {
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                error("HTTP $code: ${text.take(500)}")
            }
            text
        } finally {
            conn.disconnect()
        }
    }

    private fun parseRecords(body: String): List<MeterVerificationRecord> {
        val trimmed = body.trim()
        // An empty body or an empty JSON array needs no parsing.
        if (trimmed.isEmpty() || trimmed == "[]") return emptyList()
        val root = json.parseToJsonElement(trimmed)
        val arr = when (root) {
            is JsonArray -> root
            is JsonObject -> {
                // Several response shapes are accepted: a bare array, or an object whose list is
                // under response.docs, docs, data or items, checked in that order. Any other shape
                // gives no records.
                val docs = root["response"]?.jsonObject?.get("docs")?.jsonArray
                    ?: root["docs"]?.jsonArray
                    ?: root["data"]?.jsonArray
                    ?: root["items"]?.jsonArray
                docs ?: return emptyList()
            }

            else -> return emptyList()
        }
        return arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // Elements that are not objects or have no serial are dropped, because serial matching
            // cannot work without a serial. The vriId falls back to "id" and then to the serial,
            // so it is never blank.
            val miNumber = o.firstNonBlankString("mi.number", "mi_number", "miNumber")
                ?: return@mapNotNull null
            val vriId = o.firstNonBlankString("vri_id", "vri.id", "id") ?: miNumber
            MeterVerificationRecord(
                vriId = vriId,
                miNumber = miNumber,
                miModification = o.firstNonBlankString("mi.modification", "mi_modification", "miModification"),
                miTypeTitle = o.firstNonBlankString("mi.mitypeTitle", "mitypeTitle", "mi.mitype.title"),
                miTypeType = o.firstNonBlankString("mi.mitypeType", "mitypeType"),
                mitypeNumber = o.firstNonBlankString("mi.mitnumber", "mitypeNumber", "mi.mitype.number"),
                verificationDate = o.firstNonBlankString(
                    "vri.verification_date",
                    "verification_date",
                    "verificationDate",
                    "vri.verificationDate",
                ),
                validDate = o.firstNonBlankString(
                    "vri.valid_date",
                    "valid_date",
                    "validDate",
                    "vri.validDate",
                ),
                resultDocType = o.firstNonBlankString("vri.result_doc_type", "result_doc_type", "resultDocType"),
                resultDocNum = o.firstNonBlankString("vri.result_docnum", "result_docnum", "resultDocnum"),
                additionalInfo = o.firstNonBlankString("vri.additional_info", "additional_info", "additionalInfo"),
                orgTitle = o.firstNonBlankString(
                    "vri.org_title",
                    "org_title",
                    "orgTitle",
                    "organization",
                    "vri.organization",
                ),
                vriLink = o.firstNonBlankString("vri_link", "vriLink"),
                fgisTypeUrl = o.firstNonBlankString("mitypeURL", "mitypeUrl", "mi.mitypeURL"),
            )
        }
    }

    /**
     * Returns the trimmed value of the first listed key that is non-blank, so the order of the
     * keys sets the priority. For an array value only its first element is read. JSON null and
     * blank strings move on to the next key.
     */
    private fun JsonObject.firstNonBlankString(vararg keys: String): String? {
        for (key in keys) {
            val el = this[key] ?: continue
            val v = when (el) {
                is JsonArray -> el.firstOrNull()?.jsonPrimitive?.content
                else -> el.jsonPrimitive.contentOrNull
            }?.trim()?.takeIf { it.isNotEmpty() }
            if (v != null) return v
        }
        return null
    }
}
