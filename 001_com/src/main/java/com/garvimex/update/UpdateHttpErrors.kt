/*
 * Turns the HTTP status and body of a failed update-manifest request into a Russian message for
 * the user. Known statuses (404, 410, 403, any 5xx) win over the body. For other statuses, a body
 * that looks like HTML gets a generic message. Any other body adds its first line, cut to 120
 * characters.
 */
package com.garvimex.update

fun formatUpdateCheckHttpError(statusCode: Int, responseBody: String): String {
    val body = responseBody.trim()
    val looksLikeHtml = body.startsWith("<") || body.contains("<html", ignoreCase = true)
    return when {
        // The 404 and 410 texts contain "HTTP 404" or "HTTP 410", which
        // shouldTryNextManifestUrlAfterFailure matches in order to move on to the next manifest
        // URL.
        statusCode == 404 ->
            "Файл обновлений не найден на сервере (HTTP 404). " +
                "Проверьте публикацию update.json или установите новую сборку с vendor.example."
        statusCode == 410 ->
            "Адрес проверки обновлений устарел (HTTP 410). " +
                "Установите актуальную версию EClerk 2.0 с сайта vendor.example — в ней указан новый каталог обновлений."
        statusCode == 403 ->
            "Доступ к серверу обновлений запрещён (HTTP 403)."
        statusCode in 500..599 ->
            "Сервер обновлений временно недоступен (HTTP $statusCode). Попробуйте позже."
        looksLikeHtml ->
            "Сервер обновлений вернул ошибку HTTP $statusCode. " +
                "Проверьте интернет или обратитесь в поддержку ACME."
        else -> {
            // For example, body "Bad request\nx" with status 400 gives "Ошибка HTTP 400: Bad
            // request". A blank body yields an empty first line, so the generic text is used.
            val snippet = body.lineSequence().firstOrNull().orEmpty().take(120)
            if (snippet.isEmpty()) {
                "Ошибка HTTP $statusCode при загрузке манифеста обновлений."
            } else {
                "Ошибка HTTP $statusCode: $snippet"
            }
        }
    }
}
