/*
 * Turns an installer exit code, or its absence, into a short reason in English or, when isEnglish
 * is false, in Russian.
 */
@file:JvmName("UpdateInstallRecordKt")

package com.garvimex.update

fun innoSetupExitCodeDescription(
    code: Int?,
    isEnglish: Boolean,
): String =
    when (code) {
        // A null code, as parseExitCode returns for a missing or unreadable result, gets its own
        // wording rather than the generic numbered one.
        null ->
            if (isEnglish) {
                "the installer did not report a result"
            } else {
                "установщик не сообщил результат"
            }
        1 ->
            if (isEnglish) "setup failed to initialize"
            else "установщик не смог запуститься"
        3 ->
            if (isEnglish) "fatal error while preparing"
            else "критическая ошибка при подготовке"
        4 ->
            if (isEnglish) "fatal error during installation"
            else "критическая ошибка во время установки"
        // Codes 2 and 5 share one message, as do 7 and 8 below; any code not listed, 0 included,
        // falls to the generic text that shows the number.
        2,
        5,
        ->
            if (isEnglish) "installation was cancelled"
            else "установка отменена"
        6 ->
            if (isEnglish) "setup was terminated"
            else "установщик был принудительно завершён"
        7,
        8,
        ->
            if (isEnglish) {
                "installation could not be prepared (files in use or a reboot is required)"
            } else {
                "не удалось подготовить установку (файлы заняты или нужна перезагрузка)"
            }
        else ->
            if (isEnglish) {
                "installer exit code $code"
            } else {
                "код установщика $code"
            }
    }
