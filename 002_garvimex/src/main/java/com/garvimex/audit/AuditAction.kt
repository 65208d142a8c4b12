/*
 * Defines the kinds of audit journal events, each with a Russian label. Exports print the label,
 * and the JSON export also writes the constant's name, so renaming a constant changes exported
 * values.
 */
package com.garvimex.audit

/** Типы действий, попадающих в журнал аудита. */
enum class AuditAction(val displayName: String) {
    APP_START("Запуск приложения"),
    APP_STOP("Завершение приложения"),
    CONFIG_WRITE("Запись конфигурации в прибор"),
    MASS_CONFIG_WRITE("Массовая запись конфигурации"),
    SESSION_LOAD("Загрузка сессий"),
    REPORT_EXPORT("Экспорт отчёта"),
    CONNECT_AUTOSAVE("Автосохранение при подключении"),
    TEMPLATE_SAVE("Сохранение шаблона"),
    TEMPLATE_DELETE("Удаление шаблона"),
    SETTINGS_CHANGE("Изменение настроек"),
    CALIBRATION_WRITE("Запись калибровки"),
    BUG_REPORT_OPEN("Сообщить об ошибке"),
    BUG_REPORT_EXPORT("Выгрузка отчёта об ошибке"),
}
