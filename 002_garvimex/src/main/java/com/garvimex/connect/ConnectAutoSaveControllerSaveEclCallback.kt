package com.garvimex.connect

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * Передаёт результат сохранения ECL ожидающей корутине, если она ещё активна.
 */
private fun saveEclCallback(cont: CancellableContinuation<Pair<Boolean, String>>): (Boolean, String) -> Unit =
                                { ok, message ->
                                    if (cont.isActive) cont.resume(ok to message)
                                }
