package com.garvimex.update

/**
 * Closing the app to install an update. main() sets the handler (it closes the windows and
 * leaves the application loop without asking about a deferred install).
 */
@Volatile
private var appExitForUpdateHandler: (() -> Unit)? = null

fun setAppExitForUpdateHandler(handler: () -> Unit) {
    appExitForUpdateHandler = handler
}

/** Called on the main thread after the installer starts. */
fun exitApplicationForUpdate() {
    appExitForUpdateHandler?.invoke()
}
