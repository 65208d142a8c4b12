package com.garvimex.update

/**
 * Закрытие приложения ради установки обновления. Обработчик задаёт main() (закрывает окна и
 * выходит из application-цикла, не спрашивая про отложенную установку).
 */
@Volatile
private var appExitForUpdateHandler: (() -> Unit)? = null

fun setAppExitForUpdateHandler(handler: () -> Unit) {
    appExitForUpdateHandler = handler
}

/** Вызывается на главном потоке после запуска установщика. */
fun exitApplicationForUpdate() {
    appExitForUpdateHandler?.invoke()
}
