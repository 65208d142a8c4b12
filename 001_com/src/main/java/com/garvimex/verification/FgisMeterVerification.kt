/*
 * Looks up a meter's verification records in the FGIS registry over HTTPS and reduces them to a
 * verdict with Russian and English texts. check derives the serial and the type registry number
 * from a Device. checkGet validates both values and the configured base URL, builds a filtered
 * query, fetches it on the IO dispatcher under an overall timeout, and passes the body to
 * summarizeResponse. That method parses tolerant JSON into records, keeps only rows whose serial
 * and type number match, picks the newest row, and judges validity from its expiry date against
 * today in Moscow time and from any unfit markers. Errors and timeouts become a Failure with both
 * messages instead of propagating; only coroutine cancellation is rethrown.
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
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Holds no mutable state: every field is a constant, formatter, regex, zone or configured Json
 * instance, so calls share nothing that changes between them.
 */
object FgisMeterVerification {

    /**
     * The connect and read limits add up to CHECK_TIMEOUT_MS (12 s + 28 s = 40 s), so one slow
     * request can use nearly the whole budget of a check.
     */
    private const val HTTP_CONNECT_TIMEOUT_MS = 12_000
    private const val HTTP_READ_TIMEOUT_MS = 28_000
    private const val CHECK_TIMEOUT_MS = 40_000L

    /** Дата производства СИ >= 01.01.2021 -> используется типоразмерный номер 80931-21. */
    private val METER_TYPE_REGISTRY_CUTOFF: LocalDate = LocalDate.of(2021, 1, 1)
    private const val METER_TYPE_REGISTRY_BEFORE_2021 = "61870-15"
    private const val METER_TYPE_REGISTRY_FROM_2021 = "80931-21"

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Strict resolving with the proleptic year pattern rejects impossible dates, so a day past the
     * month's end fails instead of rolling into the next month, while single-digit day and month
     * are still accepted.
     */
    private val russianDateFormat: DateTimeFormatter =
        DateTimeFormatter.ofPattern("d.M.uuuu").withResolverStyle(ResolverStyle.STRICT)

    /**
     * Дата в формате ФГИС, в т.ч. «23.06.2025 г.» или «18.08.2022 00:00:00».
     */
    private val russianDateWithSuffix =
        Regex("""(\d{1,2}\.\d{1,2}\.\d{4})(?:\s*г\.?|\s+(\d{2}:\d{2}(?::\d{2}(?:\.\d{1,9})?)?))?""", RegexOption.IGNORE_CASE)

    /**
     * Display pads day and month to two digits, so day 1 of month 2 is shown as 01.02.
     */
    private val dateFmtDisplay = DateTimeFormatter.ofPattern("dd.MM.yyyy")

    /** Московское время (МСК): сравнение даты «сегодня» с `valid_date` из ответа API. */
    private val moscowZone = ZoneId.of("Europe/Moscow")

    /**
     * Returns the trimmed string unchanged once it parses as a URI with a non-blank host and the
     * https scheme. Every failure is an IllegalArgumentException, whose message
     * friendlyVerificationFailure later shows to the user. The host is checked before the scheme,
     * so an input lacking both reports the missing host.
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
     * Проверка по серийному номеру прибора и номеру типа СИ, выбранному по дате производства:
     * `61870-15` до 01.01.2021, иначе `80931-21`.
     */
    suspend fun check(device: Device): MeterVerificationOutcome =
        checkGet(
            device.serialNumber.toString(),
            meterTypeRegistryNumberForManufactureDate(device.config.dateManufactured),
        )

    /**
     * A blank or "0" serial, or a blank type number, yields a Failure before any network work. The
     * whole body runs inside the try, so validation, HTTP and parsing errors all end in the catch
     * clauses below.
     */
    suspend fun checkGet(serialNumber: String, mitNumber: String): MeterVerificationOutcome =
        withContext(Dispatchers.IO) {
            try {
                withTimeout(CHECK_TIMEOUT_MS) {
                    val serial = serialNumber.trim()
                    val mit = mitNumber.trim()
                    if (serial.isEmpty() || serial == "0") {
                        return@withTimeout MeterVerificationOutcome.Failure(
                            "Без серийного номера прибора проверку сделать нельзя.",
                            "A serial number is required to run this check.",
                        )
                    }
                    if (mit.isEmpty()) {
                        return@withTimeout MeterVerificationOutcome.Failure(
                            "Не указан номер типа СИ в госреестре.",
                            "SI type registry number is required.",
                        )
                    }
                    // The base URL is read and validated on every call, so a change in
                    // MeterVerificationPrefs applies to the next check. An invalid URL throws here
                    // and becomes a Failure carrying the validation message.
                    val base = validateMeterVerificationBaseUrl(MeterVerificationPrefs.baseUrl())
                    val q = buildFgisSelectUrl(base, serial, mit)
                    val body = httpGet(q)
                    // Today is taken in Moscow time so that it is compared with expiry dates on
                    // the same calendar that parseRuDate uses when converting instants.
                    summarizeResponse(body, serial, mit, LocalDate.now(moscowZone))
                }
            } catch (e: TimeoutCancellationException) {
                val (ru, en) = friendlyVerificationFailure(e)
                MeterVerificationOutcome.Failure(ru, en)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                val (ru, en) = friendlyVerificationFailure(e)
                MeterVerificationOutcome.Failure(ru, en)
            }
        }

    /**
     * Rows are filtered again locally, so any returned row that fails serialMatches or
     * registryNumberMatches is dropped before a primary row is chosen.
     */
    internal fun summarizeResponse(body: String, serial: String, mit: String, today: LocalDate): MeterVerificationOutcome.Success {
        val all = parseRecords(body)
        val byMi = all
            .filter { serialMatches(it.miNumber, serial) }
            .filter { registryNumberMatches(it.mitypeNumber, mit) }
        // No matching row is still a Success, with no records, isValid false and the warning
        // summary; only errors produce Failure.
        val primary = selectPrimaryRecord(byMi) ?: return MeterVerificationOutcome.Success(
            records = emptyList(),
            primaryRecord = null,
            validUntil = null,
            isValid = false,
            hasUnfitNotice = false,
            summary = buildSummaryNotFound(),
        )
        val validUntil = parseRuDate(primary.validDate)
        val unfit = isUnfitNoticeForRecord(primary)
        // An unfit notice overrides any date, and a missing or unparseable expiry is never valid.
        // Otherwise the check is valid through the expiry day inclusive: if validUntil equals
        // today it is valid, and one day later it is not.
        val isValid = when {
            unfit -> false
            validUntil == null -> false
            else -> !validUntil.isBefore(today)
        }
        // records keeps every matching row, not just the primary one, and their count is passed to
        // the summary.
        return MeterVerificationOutcome.Success(
            records = byMi,
            primaryRecord = primary,
            validUntil = validUntil,
            isValid = isValid,
            hasUnfitNotice = unfit,
            summary = buildSummaryPrimary(primary, validUntil, isValid, unfit, byMi.size),
        )
    }

    /**
     * Applies the same trimming and base URL validation as checkGet but returns the URL without a
     * request. Here an invalid base throws IllegalArgumentException to the caller, since nothing
     * catches it.
     */
    fun buildFgisSelectUrlForTest(
        serialNumber: String,
        mitNumber: String,
        baseUrl: String = MeterVerificationPrefs.baseUrl(),
    ): String =
        buildFgisSelectUrl(validateMeterVerificationBaseUrl(baseUrl), serialNumber.trim(), mitNumber.trim())

    /**
     * Ищет в объединённых полях записи явную отметку пригодности
     * («СИ пригодно: да/нет», «пригодно: да/нет», «пригоден: да/нет»).
     *
     * @return true/false, если по строке видно пригодность/непригодность; null — по полям не однозначно.
     */
    private fun additionalInfoIndicatesFit(info: String): Boolean? {
        if (info.isBlank()) return null
        // Lowercasing, ё to е, the fullwidth colon to an ASCII colon, and collapsing line breaks,
        // tabs, pipes and spaces let one set of patterns cover text joined from several fields.
        // Each pattern needs the answer followed by whitespace, end of text or . , ; so that the
        // answer word at the start of a longer word does not count.
        val i = info
            .lowercase(Locale.ROOT)
            .replace('ё', 'е')
            .replace('\uff1a', ':')
            .replace(Regex("[\\r\\n\\t|]+"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
        // «СИ пригодно: да|нет».
        if (Regex("(си|с\\s*и)\\s+пригодно\\s*[:]\\s*(да|1)(\\s|$|[.,;])").containsMatchIn(i)) {
            return true
        }
        if (Regex("(си|с\\s*и)\\s+пригодно\\s*[:]\\s*(нет|0)(\\s|$|[.,;])").containsMatchIn(i)) {
            return false
        }
        // Короткие формы.
        if (Regex("пригодно\\s*[:]\\s*(да|1)(\\s|$|[.,;])").containsMatchIn(i)) {
            return true
        }
        if (Regex("пригодно\\s*[:]\\s*(нет|0)(\\s|$|[.,;])").containsMatchIn(i)) {
            return false
        }
        // Форма «пригоден: да|нет».
        if (Regex("пригоден\\s*[:]\\s*(да|1)(\\s|$|[.,;])").containsMatchIn(i)) return true
        if (Regex("пригоден\\s*[:]\\s*(нет|0)(\\s|$|[.,;])").containsMatchIn(i)) return false
        // null means no explicit marker was found, which makes isUnfitNoticeForRecord fall back to
        // the document type.
        return null
    }

    /**
     * Номер документа вида «С-…» считается свидетельством о поверке, а не извещением о непригодности.
     */
    private fun resultDocNumLooksLikeFitCertificate(s: String?): Boolean {
        // Needs at least five characters after trimming, a first letter that is Cyrillic С or
        // Latin C or c, and a hyphen as the second character. "C-1234" passes; "C1234" and "C-12"
        // do not.
        val t = s?.trim().orEmpty()
        if (t.length < 5) return false
        val c0 = t[0]
        if (c0 == 'С' || c0 == 'C' || c0 == 'c') {
            if (t.getOrNull(1) == '-') return true
        }
        return false
    }

    /**
     * Тип документа результата, указывающий на непригодность (в т.ч. «…, извещение о непригодности»),
     * но **не** когда в типе видно «свидетельство…» или «заключение…» о пригодности.
     */
    private fun isUnfitResultDocType(docType: String?): Boolean {
        // Fit wording in the type («свидетельств» or «заключени» together with «пригод») is
        // checked first, so a certificate type never counts as unfit. Only then are the four unfit
        // phrasings tried on the lowercased, whitespace-collapsed text.
        if (docType.isNullOrBlank()) return false
        val d = docType.lowercase(Locale.ROOT).replace('ё', 'е').replace(Regex("\\s+"), " ").trim()
        if (d.contains("свидетельств", false) && d.contains("пригод", false)) return false
        if (d.contains("заключени", false) && d.contains("пригод", false)) return false
        if (Regex("извещени\\w*\\s+о\\s+непригодн").containsMatchIn(d)) return true
        if (Regex("о\\s+непригодности").containsMatchIn(d)) return true
        if (Regex("не\\s+пригоден(\\s|[.,;]|$)").containsMatchIn(d)) return true
        if (Regex("непригоден(\\s|[.,;]|$)").containsMatchIn(d)) return true
        return false
    }

    /**
     * A certificate-style document number rules out unfitness at once. Otherwise an explicit
     * marker in the additional info, document type or document number decides, and only when there
     * is none does the document type wording decide. Null fields are dropped before the newline
     * join, and the normalizer turns those newlines into spaces.
     */
    private fun isUnfitNoticeForRecord(primary: MeterVerificationRecord): Boolean {
        if (resultDocNumLooksLikeFitCertificate(primary.resultDocNum)) return false
        val hint = listOfNotNull(
            primary.additionalInfo,
            primary.resultDocType,
            primary.resultDocNum,
        ).joinToString("\n")
        // The let block returns from the function: a positive marker means not unfit, a negative
        // one means unfit.
        additionalInfoIndicatesFit(hint)?.let { fit ->
            if (fit) return false
            return true
        }
        return isUnfitResultDocType(primary.resultDocType)
    }

    /**
     * Номер типа СИ в госреестре по дате производства прибора.
     * До 01.01.2021 — старый номер; с 01.01.2021 и позже — новый.
     */
    internal fun meterTypeRegistryNumberForManufactureDate(dateManufactured: Instant): String {
        // The manufacture instant is converted with the system default zone, not Moscow, so an
        // instant near midnight at the cutoff can land on either side depending on the device's
        // zone. Any local date before the cutoff gives the older number; the cutoff day itself and
        // later give the newer one.
        val d = dateManufactured.atZone(ZoneId.systemDefault()).toLocalDate()
        return if (d.isBefore(METER_TYPE_REGISTRY_CUTOFF)) {
            METER_TYPE_REGISTRY_BEFORE_2021
        } else {
            METER_TYPE_REGISTRY_FROM_2021
        }
    }

    /**
     * A record without a type number never matches. Normalization turns any hyphen-like character
     * listed in the regex, with surrounding spaces, into a plain hyphen, so "80931 – 21" equals
     * "80931-21"; case is ignored.
     */
    private fun registryNumberMatches(apiNumber: String?, expected: String): Boolean {
        if (apiNumber.isNullOrBlank()) return false
        fun norm(s: String): String = s.trim().replace(Regex("\\s*[-‐‑–−]\\s*"), "-")
        return norm(apiNumber).equals(norm(expected), ignoreCase = true)
    }

    /**
     * Сравнение серийных номеров без учёта пробелов и регистра;
     * для чисто цифровых номеров — также без учёта ведущих нулей.
     */
    private fun serialMatches(apiNumber: String, deviceSerial: String): Boolean {
        // API "00 123" and device "123" become "00123" and "123". They differ as text, but both
        // are all digits and match once leading zeros are stripped. "A0123" and "A123" do not
        // match, because the zero rule applies only to all-digit serials.
        val api = apiNumber.trim().filter { !it.isWhitespace() }
        val dev = deviceSerial.trim().filter { !it.isWhitespace() }
        if (api.equals(dev, ignoreCase = true)) return true
        if (api.all { it.isDigit() } && dev.all { it.isDigit() }) {
            return api.trimStart('0') == dev.trimStart('0')
        }
        return false
    }

    /**
     * Дата в ответе ФГИС: день.месяц.год; допускается суффикс «г.» или время ` 00:00:00`.
     */
    internal fun parseRuDate(s: String?): LocalDate? {
        if (s == null) return null
        var t = s.trim().replace('\u00A0', ' ').trim()
        if (t.isEmpty()) return null
        // When the Russian pattern does not match the whole string, the fallbacks run in order:
        // ISO date, then instant-like forms, then a bare number. The number is read as epoch
        // milliseconds if at least 10^12, or as seconds if at least 10^9; smaller numbers and
        // anything else give null. "1700000000" is below 10^12 but at least 10^9, so it is read as
        // seconds.
        val m = russianDateWithSuffix.matchEntire(t) ?: run {
            // Пробуем ISO yyyy-mm-dd
            return runCatching { LocalDate.parse(t, DateTimeFormatter.ISO_LOCAL_DATE) }.getOrNull()
                ?: parseInstantLikeToMoscowDate(t)
                ?: run {
                    // Строка может оказаться unix-временем (ms или sec).
                    val epoch = t.toLongOrNull()
                    if (epoch != null && epoch >= 1_000_000_000_000L) {
                        Instant.ofEpochMilli(epoch).atZone(moscowZone).toLocalDate()
                    } else if (epoch != null && epoch >= 1_000_000_000L) {
                        Instant.ofEpochSecond(epoch).atZone(moscowZone).toLocalDate()
                    } else {
                        null
                    }
                }
        }
        val g = m.groupValues
        val head = g[1]
        val timePart = g[2]
        // The time part is parsed only to validate it. A malformed time such as "25:00" throws,
        // and runCatching turns that into null for the whole date; a valid time is discarded and
        // only the date is returned.
        return runCatching {
            if (timePart.isNotEmpty()) LocalTime.parse(timePart)
            LocalDate.parse(head, russianDateFormat)
        }.getOrNull()
    }

    /**
     * Поддержка дат ISO8601 (`...Z`, `+03:00`) и локального datetime (`YYYY-MM-DDTHH:mm[:ss]`).
     * Всегда приводим к дате в Europe/Moscow, чтобы в проверке срока был единый ориентир.
     */
    private fun parseInstantLikeToMoscowDate(raw: String): LocalDate? {
        // Each runCatching returns from the function on success, while a parse exception is
        // swallowed and the next format is tried. An instant at 21:30 UTC falls on the next
        // calendar day in Moscow (UTC+3).
        runCatching { return Instant.parse(raw).atZone(moscowZone).toLocalDate() }
        runCatching { return OffsetDateTime.parse(raw).atZoneSameInstant(moscowZone).toLocalDate() }
        runCatching {
            return LocalDateTime.parse(raw, DateTimeFormatter.ISO_LOCAL_DATE_TIME).atZone(moscowZone).toLocalDate()
        }
        runCatching {
            // Иногда пишут `YYYY-MM-DD HH:mm:ss`
            val normalized = raw.replace(' ', 'T')
            return LocalDateTime.parse(normalized, DateTimeFormatter.ISO_LOCAL_DATE_TIME).atZone(moscowZone).toLocalDate()
        }
        return null
    }

    /**
     * Если в выдаче несколько `records`, выбираем основной для UI: сначала более поздняя дата в `vri.verification_date`,
     * затем в `vri.valid_date`.
     */
    internal fun selectPrimaryRecord(records: List<MeterVerificationRecord>): MeterVerificationRecord? {
        // The verification date is the main key and the expiry date breaks ties. A missing or
        // unparseable date ranks as Long.MIN_VALUE, below any dated record. maxWithOrNull keeps
        // the earlier element on a full tie, and an empty list gives null, which summarizeResponse
        // treats as not found.
        val cmp: Comparator<MeterVerificationRecord?> = compareBy<MeterVerificationRecord?> { r ->
            parseRuDate(r?.verificationDate)?.toEpochDay() ?: Long.MIN_VALUE
        }.thenBy { r ->
            parseRuDate(r?.validDate)?.toEpochDay() ?: Long.MIN_VALUE
        }
        return records.maxWithOrNull(cmp)
    }

    /**
     * The order of preference is a vri link that already points at a results page, then a results
     * page built from vriId, then any other vri link, then the type page. vriResultsPageFromVriId
     * returns null only for a blank id, so the third branch is reached only then.
     */
    private fun bestFgisUserLink(rec: MeterVerificationRecord): String? {
        val vriLink = normalizeFgisHttpUrl(rec.vriLink)
        if (vriLink != null && isVerificationResultUrl(vriLink)) {
            return sanitizeFgisUserLink(vriLink)
        }
        val resultUrl = vriResultsPageFromVriId(rec.vriId)
        if (resultUrl != null) {
            return sanitizeFgisUserLink(resultUrl)
        }
        if (vriLink != null) {
            return sanitizeFgisUserLink(vriLink)
        }
        val fgisTypeUrl = normalizeFgisHttpUrl(rec.fgisTypeUrl)
        return sanitizeFgisUserLink(fgisTypeUrl)
    }

    /**
     * Разрешаем только HTTPS-ссылки на домен FGIS.
     */
    fun sanitizeFgisUserLink(url: String?): String? {
        // Rebuilds the URL from its parsed parts rather than returning the input. Any user-info is
        // dropped, the host is lowercased and port 443 is omitted, while a port such as 8443 is
        // kept. Raw path, query and fragment are copied, so existing percent-encoding survives.
        // Other hosts, non-https schemes and unparseable strings give null.
        val raw = url?.trim().orEmpty()
        if (raw.isEmpty()) return null
        val uri = runCatching { URI(raw) }.getOrNull() ?: return null
        if (!uri.scheme.equals("https", ignoreCase = true)) return null
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        val hostAllowed = host == "fgis.gost.ru" || host == "www.fgis.gost.ru"
        if (!hostAllowed) return null

        val path = uri.rawPath ?: uri.path ?: ""
        val normalizedPath = if (path.isEmpty()) "/" else path
        return buildString {
            append("https://")
            append(host)
            if (uri.port > 0 && uri.port != 443) append(":").append(uri.port)
            append(normalizedPath)
            if (!uri.rawQuery.isNullOrEmpty()) append("?").append(uri.rawQuery)
            if (!uri.rawFragment.isNullOrEmpty()) append("#").append(uri.rawFragment)
        }
    }

    /**
     * The marker is searched anywhere in the string, query included, ignoring case.
     */
    private fun isVerificationResultUrl(url: String): Boolean =
        url.contains("/cm/results/", ignoreCase = true)

    private fun normalizeFgisHttpUrl(url: String?): String? {
        val u = url?.trim().orEmpty()
        if (u.isEmpty()) return null
        if (u.startsWith("/")) return "https://fgis.gost.ru$u"
        if (u.length >= 7 && u.substring(0, 7).equals("http://", ignoreCase = true)) {
            return "https://" + u.substring(7)
        }
        if (u.startsWith("https://", ignoreCase = true)) return u
        return null
    }

    /** [vri_id] вида `1-203222234` даёт адрес «results/1-203222234»; чисто цифровой id получает префикс `1-`. */
    private fun vriResultsPageFromVriId(vriId: String): String? {
        // An id that normalizes to a results URL is returned as that URL. Otherwise ids shaped
        // like "12-34" are kept, digit-only ids get the prefix, and any other id is inserted as it
        // stands.
        val t = vriId.trim()
        if (t.isEmpty()) return null
        normalizeFgisHttpUrl(t)?.takeIf { isVerificationResultUrl(it) }?.let { return it }
        val id = when {
            t.matches(Regex("^\\d+-\\d+$")) -> t
            t.all { it.isDigit() } -> "1-$t"
            else -> t
        }
        return "https://fgis.gost.ru/fundmetrology/cm/results/$id"
    }

    private fun buildSummaryPrimary(
        primary: MeterVerificationRecord,
        validUntil: LocalDate?,
        isValid: Boolean,
        hasUnfitNotice: Boolean,
        count: Int,
    ): MeterVerificationSummary {
        // The first matching condition sets the headline: an unfit notice, then a missing expiry,
        // then an expired check, otherwise valid. An unfit record is therefore shown as a warning
        // rather than as expired.
        val (tone, hr, he) = when {
            hasUnfitNotice ->
                Triple(
                    MeterVerificationTone.WARNING,
                    "В реестре: непригодность",
                    "Unfit notice in registry",
                )
            validUntil == null ->
                Triple(
                    MeterVerificationTone.WARNING,
                    "Срок действия поверки не\u00A0подтверждён",
                    "Verification expiry could not be confirmed",
                )
            !isValid ->
                Triple(
                    MeterVerificationTone.NEGATIVE,
                    "Поверка не действует",
                    "Verification expired",
                )
            else ->
                Triple(
                    MeterVerificationTone.POSITIVE,
                    "Поверка действует",
                    "Verification valid",
                )
        }
        val vd = parseRuDate(primary.verificationDate)?.format(dateFmtDisplay)
        val until = validUntil?.format(dateFmtDisplay)

        // Each line shows both dates when present, otherwise whichever one exists, and appends the
        // row count only when more than one record matched. For example, both dates with 3 rows
        // give "Verified <date> · valid until <date> · 3 rows".
        val lineRu = buildString {
            when {
                !vd.isNullOrEmpty() && !until.isNullOrEmpty() -> append("Поверка: $vd · до $until")
                !until.isNullOrEmpty() -> append("Действительна до $until")
                !vd.isNullOrEmpty() -> append("Дата поверки $vd")
                else -> append("Даты в выдаче не указаны")
            }
            if (count > 1) append(" · записей: $count")
        }
        val lineEn = buildString {
            when {
                !vd.isNullOrEmpty() && !until.isNullOrEmpty() -> append("Verified $vd · valid until $until")
                !until.isNullOrEmpty() -> append("Valid until $until")
                !vd.isNullOrEmpty() -> append("Verification date $vd")
                else -> append("No dates in response")
            }
            if (count > 1) append(" · $count rows")
        }
        return MeterVerificationSummary(
            tone = tone,
            headlineRu = hr,
            headlineEn = he,
            linesRu = listOf(lineRu),
            linesEn = listOf(lineEn),
            fgisUserLink = bestFgisUserLink(primary),
        )
    }

    /**
     * Used when no row matched: a warning headline with no detail lines and no registry link.
     */
    private fun buildSummaryNotFound() = MeterVerificationSummary(
        tone = MeterVerificationTone.WARNING,
        headlineRu = "Записей о поверке не найдено",
        headlineEn = "No verification records found",
        linesRu = emptyList(),
        linesEn = emptyList(),
        fgisUserLink = null,
    )

    /**
     * The root is the deepest exception in the cause chain, but the timeout case also tests the
     * top-level exception, which withTimeout throws directly. An HTTP error from httpGet is an
     * IllegalStateException and gets the generic message.
     */
    private fun friendlyVerificationFailure(e: Throwable): Pair<String, String> {
        val root = generateSequence<Throwable>(e) { it.cause }.last()
        return when {
            root is SocketTimeoutException ||
                root is ConnectException ||
                e is TimeoutCancellationException ->
                Pair(
                    "Сервер ФГИС не отвечает. Проверьте интернет или повторите позже.",
                    "FGIS server did not respond. Check your connection or try again later.",
                )
            root is UnknownHostException ->
                Pair(
                    "Не удалось найти сервер ФГИС. Проверьте интернет.",
                    "FGIS host could not be resolved. Check your connection.",
                )
            // The exception's own message is used for both languages; the built-in texts apply
            // only when that message is null.
            root is IllegalArgumentException ->
                Pair(
                    root.message ?: "Некорректный адрес сервера поверки.",
                    root.message ?: "Invalid verification server URL.",
                )
            else ->
                Pair(
                    "Проверку сейчас выполнить не удалось. Проверьте интернет и попробуйте ещё раз позже.",
                    "Couldn’t run the check right now. Check your internet and try again later.",
                )
        }
    }

    /**
     * Builds a query with two fq filters and q=*. Only the values are encoded, while the field
     * names and colons stay literal: serial "AB 12" gives fq=mi.number:AB%2012. Trailing slashes
     * are stripped, so a base with or without them yields the same URL.
     */
    private fun buildFgisSelectUrl(base: String, serial: String, mitNumber: String): String {
        val endpoint = base.trimEnd('/')
        val p1 = "mi.number:" + urlEncodePathSafe(serial)
        val p2 = "mi.mitnumber:" + urlEncodePathSafe(mitNumber)
        return "$endpoint?fq=$p1&fq=$p2&q=*"
    }

    /**
     * URLEncoder uses form encoding and writes spaces as "+". A literal "+" in the input is
     * already escaped as %2B, so the replacement afterwards changes only spaces, into %20.
     */
    private fun urlEncodePathSafe(s: String): String =
        URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20")

    /**
     * Any non-2xx status throws IllegalStateException via error(), carrying the status and the
     * first 500 characters of the error body. disconnect runs in finally on both paths.
     */
    private fun httpGet(urlStr: String): String {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = HTTP_CONNECT_TIMEOUT_MS
        conn.readTimeout = HTTP_READ_TIMEOUT_MS
        conn.setRequestProperty("Accept", "application/json,text/json,*/*")
        conn.setRequestProperty(
            "User-Agent",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) EClerk/2.0",
        )
        try {
            val code = conn.responseCode
            // A missing error stream gives an empty body, so the thrown message still carries the
            // status code.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                error("HTTP $code: ${body.take(500)}")
            }
            return body
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Accepts a bare array, or an object holding records under response.docs, docs, data or items,
     * tried in that order. Any other shape gives an empty list, and malformed JSON throws to
     * checkGet's handler.
     */
    private fun parseRecords(body: String): List<MeterVerificationRecord> {
        val trimmed = body.trim()
        if (trimmed.isEmpty() || trimmed == "[]") return emptyList()
        val root = json.parseToJsonElement(trimmed)
        val array = when (root) {
            is JsonArray -> root
            is JsonObject -> {
                // Solr-style: { "response": { "docs": [ ... ] } }
                root["response"]?.jsonObject?.get("docs")?.jsonArray
                    ?: root["docs"]?.jsonArray
                    ?: root["data"]?.jsonArray
                    ?: root["items"]?.jsonArray
                    ?: return emptyList()
            }

            else -> return emptyList()
        }
        // Non-object elements, and objects with no usable serial under any of its key spellings,
        // are skipped rather than failing the whole response.
        return array.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val mi = firstStringValue(
                o,
                "mi.number",
                "mi_number",
                "miNumber",
            ) ?: return@mapNotNull null
            // Without an id, the serial stands in as vriId, so vriResultsPageFromVriId still
            // receives a non-blank value.
            val id = firstStringValue(o, "vri_id", "vri.id", "id") ?: mi
            val modification = firstStringValue(o, "mi.modification", "mi_modification", "miModification")
            val miTypeTitle = firstStringValue(o, "mi.mitypeTitle", "mitypeTitle", "mi.mitype.title")
            val miTypeType = firstStringValue(o, "mi.mitypeType", "mitypeType")
            val miTypeNumber = firstStringValue(o, "mi.mitnumber", "mitypeNumber", "mi.mitype.number", "mit_number")
            val verificationDate = firstStringValue(o, "vri.verification_date", "verification_date", "verificationDate", "vri.verificationDate")
            val validDate = firstStringValue(o, "vri.valid_date", "valid_date", "validDate", "vri.validDate")
            val resultDocType = firstStringValue(o, "vri.result_doc_type", "result_doc_type", "resultDocType")
            val resultDocNum = firstStringValue(o, "vri.result_docnum", "result_docnum", "resultDocnum")
            val additionalInfo = firstStringValue(o, "vri.additional_info", "additional_info", "additionalInfo")
            val orgTitle = firstStringValue(o, "vri.org_title", "org_title", "orgTitle", "organization", "vri.organization")
            val vriLink = firstStringValue(o, "vri_link", "vriLink")
            val fgisTypeUrl = firstStringValue(o, "mitypeURL", "mitypeUrl", "mi.mitypeURL")
            MeterVerificationRecord(
                vriId = id,
                miNumber = mi,
                miModification = modification,
                mitypeTitle = miTypeTitle,
                mitypeType = miTypeType,
                mitypeNumber = miTypeNumber,
                verificationDate = verificationDate,
                validDate = validDate,
                resultDocType = resultDocType,
                resultDocNum = resultDocNum,
                additionalInfo = additionalInfo,
                orgTitle = orgTitle,
                vriLink = vriLink,
                fgisTypeUrl = fgisTypeUrl,
            )
        }
    }

    /**
     * Keys are tried in order. For an array only the first element counts, and JSON null,
     * non-primitives and blank text move on to the next key. {"mi.number": [" "], "mi_number":
     * "42"} gives "42".
     */
    private fun firstStringValue(o: JsonObject, vararg keys: String): String? {
        for (k in keys) {
            val v0 = o[k] ?: continue
            val v = when (v0) {
                is JsonArray -> v0.firstOrNull()
                else -> v0
            }
            (v as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        return null
    }
}
